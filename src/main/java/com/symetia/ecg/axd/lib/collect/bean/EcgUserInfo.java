/*
 * Holds the patient and order details that go with an ECG recording and carries them between
 * Android components as a Parcelable. Every field is a String except pacemakerInd, which starts at
 * -1. The Parcel constructor and writeToParcel must read and write the same eighteen values in the
 * same order, because a Parcel stores no field names. That order differs from the declaration
 * order, so age and hospital travel near the end.
 */
package com.symetia.ecg.axd.lib.collect.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class EcgUserInfo implements Parcelable {
    private String name;
    private String sex;
    private String birthday;
    private String idCard;
    private String phoneNumber;
    private String userId;
    private String age;
    private String hospital;

    private int pacemakerInd = -1; // -1 未设置
    private String physSign; //自定义的用户标识
    private String appEcgId;
    private String doctor;
    private String ecg_reason;
    private String rehab_id;
    private String service_ecg;
    private String urgen_phone;
    private String department;
    private String med_history;

    /**
     * The framework uses this static CREATOR to rebuild instances and arrays from a Parcel;
     * Parcelable requires it to be a public static field named CREATOR.
     */
    public final static Creator<EcgUserInfo> CREATOR = new EcgUserInfoCreator();

    /**
     * Leaves every String null and pacemakerInd at -1 until setters fill them in.
     */
    public EcgUserInfo(){

    }
    /**
     * Reads values in exactly the order writeToParcel writes them: six strings, the pacemaker int,
     * then eleven strings. A new field must be inserted at the same position in both methods, or
     * every later value shifts into the wrong field.
     */
    protected EcgUserInfo(Parcel in) {
        name = in.readString();
        sex = in.readString();
        birthday = in.readString();
        idCard = in.readString();
        phoneNumber = in.readString();
        userId = in.readString();
        pacemakerInd = in.readInt();
        physSign = in.readString();
        appEcgId = in.readString();
        doctor = in.readString();
        ecg_reason = in.readString();
        rehab_id = in.readString();
        service_ecg = in.readString();
        // age is read after service_ecg rather than in its declaration slot, matching the write
        // side.
        age = in.readString();
        urgen_phone = in.readString();
        hospital = in.readString();
        department = in.readString();
        med_history = in.readString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
    public String getUserId(){
        return userId;
    }

    /**
     *
     * @return  -1 未设置
     */
    public int getPacemakerInd() {
        return pacemakerInd;
    }

    /**
     * No range check is made; passing -1 returns the field to its unset state.
     */
    public void setPacemakerInd(int pacemakerInd) {
        this.pacemakerInd = pacemakerInd;
    }

    public void setPhysSign(String physSign) {
        this.physSign = physSign;
    }
    public String getPhysSign(){
        return physSign;
    }

    public void setAppEcgId(String appEcgId) {
        this.appEcgId = appEcgId;
    }
    public String getAppEcgId(){
        return appEcgId;
    }

    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public String getEcg_reason() {
        return ecg_reason;
    }

    public void setEcg_reason(String ecg_reason) {
        this.ecg_reason = ecg_reason;
    }

    public String getRehab_id() {
        return rehab_id;
    }

    public void setRehab_id(String rehab_id) {
        this.rehab_id = rehab_id;
    }

    public String getService_ecg() {
        return service_ecg;
    }

    public void setService_ecg(String service_ecg) {
        this.service_ecg = service_ecg;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getUrgen_phone() {
        return urgen_phone;
    }

    public void setUrgen_phone(String urgen_phone) {
        this.urgen_phone = urgen_phone;
    }

    public String getHospital() {
        return hospital;
    }

    public void setHospital(String hospital) {
        this.hospital = hospital;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getMed_history() {
        return med_history;
    }

    public void setMed_history(String med_history) {
        this.med_history = med_history;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes, so a null field prints as 'null', while
        // pacemakerInd is printed bare. The output includes idCard and phoneNumber, so it carries
        // personal data wherever it is logged.
        return "EcgUserInfo{" +
                "name='" + name + '\'' +
                ", sex='" + sex + '\'' +
                ", birthday='" + birthday + '\'' +
                ", idCard='" + idCard + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", userId='" + userId + '\'' +
                ", pacemakerInd=" + pacemakerInd +
                ", physSign='" + physSign + '\'' +
                ", appEcgId='" + appEcgId + '\'' +
                ", doctor='" + doctor + '\'' +
                ", ecg_reason='" + ecg_reason + '\'' +
                ", rehab_id='" + rehab_id + '\'' +
                ", service_ecg='" + service_ecg + '\'' +
                ", age='" + age + '\'' +
                ", urgen_phone='" + urgen_phone + '\'' +
                ", hospital='" + hospital + '\'' +
                ", department='" + department + '\'' +
                ", med_history='" + med_history + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(sex);
        dest.writeString(birthday);
        dest.writeString(idCard);
        dest.writeString(phoneNumber);
        dest.writeString(userId);
        dest.writeInt(pacemakerInd);
        dest.writeString(physSign);
        dest.writeString(appEcgId);
        dest.writeString(doctor);
        dest.writeString(ecg_reason);

        // From rehab_id on, the write order follows the read constructor rather than the field
        // declarations.
        dest.writeString(rehab_id);
        dest.writeString(service_ecg);
        dest.writeString(age);
        dest.writeString(urgen_phone);
        dest.writeString(hospital);
        dest.writeString(department);
        dest.writeString(med_history);
    }
}
