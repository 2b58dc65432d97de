/*
 * A Serializable holder for one peripheral reading, either a thermometer date and temperature or a
 * paper-box PaperResult, told apart by type.
 */
package com.jalnolor.bluetoothsdk.model;

import com.jalnolor.bluetoothsdk.http.respmodel.PaperResultResp;

import java.io.Serializable;

public class ScPeripheralData implements Serializable {
	public static final int TYPE_PAPER_BOX =1;
	public static final int TYPE_THERMOMETER =0;

	private String date;
	private double temp;
	private int type;
	private PaperResultResp.PaperResult paperResult;
	/**
	 * dateType stays 0 unless the paper-box constructor sets it to 1.
	 */
	private int dateType = 0;

	public ScPeripheralData() {

    }

	/**
	 * 体温计
	 * @param date
	 * @param temp
	 */
	public ScPeripheralData(String date, double temp) {
		// type is left at 0, so this constructor and the no-argument one yield TYPE_THERMOMETER
		// records.
		this.date = date;
		this.temp = temp;
	}

	/**
	 * type is stored as given, with no check against the two constants.
	 */
	public ScPeripheralData(String date, double temp,int type) {
		this.date = date;
		this.temp = temp;
		this.type = type;
	}

	/**
	 * 试纸盒
	 * @param paperResult
	 */
	public ScPeripheralData(PaperResultResp.PaperResult paperResult) {
		// Sets dateType to 1 and type to TYPE_PAPER_BOX. date and temp keep their defaults.
		dateType = 1;
		type = TYPE_PAPER_BOX;
		this.paperResult = paperResult;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public double getTemp() {
		return temp;
	}

	public void setTemp(double temp) {
		this.temp = temp;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public PaperResultResp.PaperResult getPaperResult() {
		return paperResult;
	}

	public void setPaperResult(PaperResultResp.PaperResult paperResult) {
		this.paperResult = paperResult;
	}
}
