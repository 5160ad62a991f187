/*
 * Holds one Updatedatas value under datas, set through the constructor or setter and printed by
 * toString.
 */
package com.rennevex.knxaem.bean;

public class UpdateVo {

	@Override
	public String toString() {
		return "UpdateVo{" +
				"datas=" + datas +
				'}';
	}

	private Updatedatas datas;

	public Updatedatas getDatas() {
		return datas;
	}

	public void setDatas(Updatedatas datas) {
		this.datas = datas;
	}

	public UpdateVo() {
	}

	public UpdateVo(Updatedatas datas) {
		this.datas = datas;
	}
}
