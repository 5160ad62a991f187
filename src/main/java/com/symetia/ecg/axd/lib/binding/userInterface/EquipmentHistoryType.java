package com.symetia.ecg.axd.lib.binding.userInterface;

import com.symetia.ecg.axd.lib.binding.bean.ECGEquipmentBean;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gson type of the "ECGEquipmentHistory" list.
 */
final class EquipmentHistoryType extends TypeToken<ArrayList<ECGEquipmentBean>> {
}
