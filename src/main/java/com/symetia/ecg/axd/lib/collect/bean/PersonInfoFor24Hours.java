/*
 * Immutable holder for a name plus birth date, sex and a start date and time, each given as a
 * signed byte. Values must already be narrowed to -128..127 by the caller. A full year such as
 * 1990 does not fit a byte, so the caller passes a reduced value.
 */
package com.symetia.ecg.axd.lib.collect.bean;

/**
 * The person and start time sent with the 24-hour holter command, one byte per field as the
 * command carries them.
 */
public class PersonInfoFor24Hours {
    private String name;
    private byte birthYear;
    private byte birthMonth;
    private byte birthDay;
    private byte sex;
    private byte year;
    private byte month;
    private byte day;
    private byte hour;
    private byte minute;
    private byte second;

    /**
     * Stores the arguments unchecked. A month of 13 or a day of 0 is kept as given, and the name
     * may be null.
     */
    public PersonInfoFor24Hours(String name, byte birthYear, byte birthMonth, byte birthDay, byte sex,
                                byte year, byte month, byte day, byte hour, byte minute, byte second) {
        this.name = name;
        this.birthYear = birthYear;
        this.birthMonth = birthMonth;
        this.birthDay = birthDay;
        this.sex = sex;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public String getName() {
        return name;
    }

    public byte getBirthYear() {
        return birthYear;
    }

    public byte getBirthMonth() {
        return birthMonth;
    }

    public byte getBirthDay() {
        return birthDay;
    }

    public byte getSex() {
        return sex;
    }

    public byte getYear() {
        return year;
    }

    public byte getMonth() {
        return month;
    }

    public byte getDay() {
        return day;
    }

    public byte getHour() {
        return hour;
    }

    public byte getMinute() {
        return minute;
    }

    public byte getSecond() {
        return second;
    }
}
