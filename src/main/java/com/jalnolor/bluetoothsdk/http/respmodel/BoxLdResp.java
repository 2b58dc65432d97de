/*
 * Groups three response payload shapes, version, state and history, as static nested classes that
 * share BaseData's Type and Param strings through inheritance. Callers fill them through the
 * setters, and none of the classes validates or converts values, so every field except
 * HistoryData's Max and Cur stays a raw string. The outer class itself holds no fields and only
 * serves as a namespace.
 */
package com.jalnolor.bluetoothsdk.http.respmodel;

public class BoxLdResp {

    /**
     * Carries three version strings. It adds no toString, so printing it shows the default object
     * form and omits Type and Param.
     */
    public static class VersionData extends BaseData {

        private String HARDWARE;
        private String APP;
        private String BATT;

        public String getHARDWARE() {
            return HARDWARE;
        }

        public void setHARDWARE(String HARDWARE) {
            this.HARDWARE = HARDWARE;
        }

        public String getAPP() {
            return APP;
        }

        public void setAPP(String APP) {
            this.APP = APP;
        }

        public String getBATT() {
            return BATT;
        }

        public void setBATT(String BATT) {
            this.BATT = BATT;
        }

    }

    /**
     * State payload. Most of its fields are private behind getters and setters, while Countdown is
     * declared public and can also be written directly.
     */
    public static class StateData extends BaseData {
        private String Date;
        private String mode;
        private String Item;
        private String Result;
        private String Cutoff;
        private String Uint;
        public String Countdown;

        public String getDate() {
            return Date;
        }

        /**
         * The setters take lower-case parameter names and assign the capitalized fields without
         * this., which works only because the names differ in case.
         */
        public void setDate(String date) {
            Date = date;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getItem() {
            return Item;
        }

        public void setItem(String item) {
            Item = item;
        }

        public String getResult() {
            return Result;
        }

        public void setResult(String result) {
            Result = result;
        }

        public String getCutoff() {
            return Cutoff;
        }

        public void setCutoff(String cutoff) {
            Cutoff = cutoff;
        }

        public String getUint() {
            return Uint;
        }

        public void setUint(String uint) {
            Uint = uint;
        }

        public String getCountdown() {
            return Countdown;
        }

        public void setCountdown(String countdown) {
            Countdown = countdown;
        }

        /**
         * Lists all seven own fields followed by the inherited Type and Param, which it reads
         * directly because BaseData declares them protected. A field that was never set prints as
         * the text null.
         */
        @Override
        public String toString() {
            return "StateData{" +
                    "Date='" + Date + '\'' +
                    ", mode='" + mode + '\'' +
                    ", Item='" + Item + '\'' +
                    ", Result='" + Result + '\'' +
                    ", Cutoff='" + Cutoff + '\'' +
                    ", Uint='" + Uint + '\'' +
                    ", Countdown='" + Countdown + '\'' +
                    ", Type='" + Type + '\'' +
                    ", Param='" + Param + '\'' +
                    '}';
        }
    }


    /**
     * History payload. Unlike the other classes, Max and Cur are ints, so unset values read as 0
     * rather than null, and there is no toString.
     */
    public static class HistoryData extends BaseData {

        private int Max;
        private int Cur;
        private String Date;
        private String Item;
        private String Result;
        private String Cutoff;
        private String Uint;

        public int getMax() {
            return Max;
        }

        public void setMax(int max) {
            Max = max;
        }

        public int getCur() {
            return Cur;
        }

        public void setCur(int cur) {
            Cur = cur;
        }

        public String getDate() {
            return Date;
        }

        public void setDate(String date) {
            Date = date;
        }

        public String getItem() {
            return Item;
        }

        public void setItem(String item) {
            Item = item;
        }

        public String getResult() {
            return Result;
        }

        public void setResult(String result) {
            Result = result;
        }

        public String getCutoff() {
            return Cutoff;
        }

        public void setCutoff(String cutoff) {
            Cutoff = cutoff;
        }

        public String getUint() {
            return Uint;
        }

        public void setUint(String uint) {
            Uint = uint;
        }

    }

    /**
     * Base for the three payload classes. Type and Param are protected so subclasses such as
     * StateData can read them without the getters.
     */
    public static class BaseData {
        protected String Type;
        protected String Param;

        public String getType() {
            return Type;
        }

        public void setType(String type) {
            Type = type;
        }

        public String getParam() {
            return Param;
        }

        public void setParam(String param) {
            Param = param;
        }
    }
}
