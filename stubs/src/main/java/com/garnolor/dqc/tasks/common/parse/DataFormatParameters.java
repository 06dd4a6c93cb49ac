// Stand-in for the host platform: how values are written as text (the date patterns).
package com.garnolor.dqc.tasks.common.parse;

public class DataFormatParameters {

    private String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    private String dayFormat = "yyyy-MM-dd";

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getDayFormat() {
        return dayFormat;
    }

    public void setDayFormat(String dayFormat) {
        this.dayFormat = dayFormat;
    }
}
