/*
 * Defines the integer codes for commands exchanged with the SDK's Bluetooth devices, and arrays
 * grouping those codes under each device family. Nested classes hold separate numbering spaces for
 * result codes, ear thermometer units and measurement modes. The same integer can mean different
 * things depending on the group it is read against: for example, -1 is both SEND_TEMP_ACK and
 * ResultCode.RESULT_FAIL.
 */
package com.jalnolor.bluetoothsdk;

public class BleCommand {
    //客户他们自己无需发
    public static final int SEND_TEMP_ACK = -1;                             //同步温度数据ack
    /**
     * Deprecated, yet still listed in THERMOMETER3_BLE_COMMAND_LIST next to SYNC_THERMOMETER_UNIT.
     */
    @Deprecated
    public static final int SYNC_THERMOMETER_UNIT_C = 0;                    //温度单位摄氏度
    @Deprecated
    public static final int SYNC_THERMOMETER_UNIT_F = 1;                    //温度单位华氏度

    /**
     * Codes from 2 run without gaps to 46, so every value is distinct, and a new command needs an
     * unused number to avoid colliding with an existing one.
     */
    public static final int SYNC_TIME = 2;                                   //同步时间
    public static final int GET_TIME = 3;                                    //获取时间
    public static final int GET_POWER = 4;                                   //获取电量
    public static final int GET_FIRMWARE_VERSION = 5;                        //获取版本
    public static final int GET_DEVICE_DATA = 6;                             //读取设备数据
    public static final int BIND_THERMOMETER = 7;                            //绑定体温计

    public static final int GET_THERMOMETER_UNIT = 8;                        //获取体温计单位
    public static final int SET_THERMOMETER_MODE = 9;                        //设置测量模式 耳温枪专业设备使用
    public static final int GET_THERMOMETER_MODE = 10;                       //获取测量模式 耳温枪专用
    public static final int GET_THERMOMETER_MEASURE_TIME = 11;               //获取测量时间次数
    public static final int SET_THERMOMETER_MEASURE_TIME1 = 12;              //设置10s测量
    public static final int SET_THERMOMETER_MEASURE_TIME2 = 13;              //设置1s测量
    public static final int CLEAR_THERMOMETER_DATA = 14;                     //清除历史测量数据
    public static final int GET_DEVICE_HISTORY_DATA = 15;                    //清除历史测量数据后，发送新的测量数据
    /**
     * Listed in both paper box families and in none of the thermometer families.
     */
    public static final int SEND_HISTORY_DATA_ACK = 16;                      //发送测量成功结果给设备
    public static final int SYNC_THERMOMETER_UNIT = 17;                      //设置体温计单位
    public static final int THERMOMETER_OTA_UPGRADE = 18;                    //体温计升级
    public static final int GET_THERMOMETER_OAD_IMG_TYPE = 19;               //获取体温计升级的类型

    /**
     * This code and GET_THERMOMETER_OAD_IMG_TYPE (19) appear only in
     * THERMOMETER3_BLE_COMMAND_LIST, while the OTA codes 18, 23 and 24 appear in the AKY3 and AKY4
     * lists.
     */
    public static final int THERMOMETER_OAD_UPGRADE = 20;                    //RD00-11的385固件升级

    public static final int IFEVER_DEVICE_VERIFY = 21;                       //验证ifever的体温设备是否配对

    public static final int LJ_DEVICE_NEW_DATA = 22;                         //LJ设备新数据

    /**
     * These two codes sit in the AKY lists together with THERMOMETER_OTA_UPGRADE (18), grouping
     * the upgrade request with its two outcome codes.
     */
    public static final int THERMOMETER_OTA_UPGRADE_SUCCESS = 23;            //体温计升级成功
    public static final int THERMOMETER_OTA_UPGRADE_FAIL = 24;               //体温计升级失败

    public static final int GET_DEVICE_INFO = 25;                            //获取设备信息
    public static final int SET_MEASURE_RID = 26;                            //添加接收者
    public static final int SET_MEASURE_UID = 27;                            //添加测量者
    public static final int SET_MEASURE_TIME = 28;                           //添加测量时间
    public static final int DEVICE_START_TEST = 29;                          //设备发起测量
    public static final int DEVICE_REBOOT = 30;                              //重启纸盒
    public static final int SET_DEVICE_MODE = 31;                            //设置模式
    public static final int CLEAR_DEVICE_DATA = 32;                          //清除设备数据
    public static final int DEVICE_INFO_NOTIFY = 33;                         //设备信息通知
    public static final int DEVICE_OFFLINE_TEST = 34;                        //设备离线测量

    //体温贴
    public static final int GET_DEVICE_BOX_INFO = 35;                        //获取设备box硬件消息
    /**
     * Codes 35 to 46 form the box group; all of them except DEVICE_BOX_VERSION (41) appear in
     * PAPER_BOX_BLE_COMMAND_LIST, and only GET_DEVICE_BOX_INFO appears in the LD list.
     */
    public static final int GET_DEVICE_BOX_IMAGE = 36;                       //获取设备box image列表
    public static final int DEVICE_BOX_OTA = 37;                             //box ota
    public static final int GET_DEVICE_BOX_IMAGE_DATA = 38;                             //box 获取image slice列表
    public static final int CLEAR_DEVICE_BOX_IMAGE = 39;                             //box image清除
    public static final int SET_DEVICE_BOX_TIMEOUT = 40;                   //设置超时时间
    public static final int DEVICE_BOX_VERSION = 41;                        //获取box固件信息
    public static final int SET_DEVICE_BOX_CARD_ID = 42;                        //设置Card ID
    public static final int SET_DEVICE_BOX_CARD_LINE_TEST_MODE = 43;                        //peripheral开发调试模式
    public static final int RESET_DEVICE_BOX_CARD_LINE = 44;                        //重置peripheral连接
    public static final int GET_DEVICE_BOX_CARD_LINE_STATUS = 45;                        //peripheral box下获取连接状态
    public static final int GET_DEVICE_BOX_DATA = 46;                        //peripheral box下获取数据

    /**
     * 体温计3代命令集合
     */
    public static final Integer[] THERMOMETER3_BLE_COMMAND_LIST = {
            SEND_TEMP_ACK,
            SYNC_THERMOMETER_UNIT_C,
            SYNC_THERMOMETER_UNIT_F,
            SYNC_TIME,
            GET_FIRMWARE_VERSION,
            GET_DEVICE_DATA,
            SYNC_THERMOMETER_UNIT,
            GET_POWER,
            GET_THERMOMETER_OAD_IMG_TYPE,
            THERMOMETER_OAD_UPGRADE,
            GET_DEVICE_HISTORY_DATA,
            CLEAR_THERMOMETER_DATA
    };
    /**
     * This is one of the smallest families, listing only the firmware version and device data
     * reads; the P811 list below holds only the firmware version read.
     */
    public static final Integer[] EWQ_BLE_COMMAND_LIST = {
            GET_FIRMWARE_VERSION,
            GET_DEVICE_DATA
    };

    /**
     * Only this family lists the measurement-mode commands 9 and 10; the AKY4 list below holds the
     * same other sixteen codes.
     */
    public static final Integer[] AKY3_BLE_COMMAND_LIST = {
            SEND_TEMP_ACK,
            SYNC_TIME,
            GET_TIME,
            GET_FIRMWARE_VERSION,
            GET_DEVICE_DATA,
            SET_THERMOMETER_MODE,
            GET_THERMOMETER_MODE,
            GET_THERMOMETER_MEASURE_TIME,
            SET_THERMOMETER_MEASURE_TIME1,
            SET_THERMOMETER_MEASURE_TIME2,
            CLEAR_THERMOMETER_DATA,
            GET_DEVICE_HISTORY_DATA,
            SYNC_THERMOMETER_UNIT,
            GET_THERMOMETER_UNIT,
            GET_POWER,
            THERMOMETER_OTA_UPGRADE,
            THERMOMETER_OTA_UPGRADE_SUCCESS,
            THERMOMETER_OTA_UPGRADE_FAIL,
    };

    public static final Integer[] AKY4_BLE_COMMAND_LIST = {
            SEND_TEMP_ACK,
            SYNC_TIME,
            GET_TIME,
            GET_FIRMWARE_VERSION,
            GET_DEVICE_DATA,
            GET_THERMOMETER_MEASURE_TIME,
            SET_THERMOMETER_MEASURE_TIME1,
            SET_THERMOMETER_MEASURE_TIME2,
            CLEAR_THERMOMETER_DATA,
            GET_DEVICE_HISTORY_DATA,
            SYNC_THERMOMETER_UNIT,
            GET_THERMOMETER_UNIT,
            GET_POWER,
            THERMOMETER_OTA_UPGRADE,
            THERMOMETER_OTA_UPGRADE_SUCCESS,
            THERMOMETER_OTA_UPGRADE_FAIL,
    };

    /**
     * LJ_DEVICE_NEW_DATA (22) appears only in this list.
     */
    public static final Integer[] LJ_TXY_BLE_COMMAND_LIST = {
            LJ_DEVICE_NEW_DATA,
            GET_FIRMWARE_VERSION,
    };

    public static final Integer[] TXY_BLE_P811_COMMAND_LIST = {
            GET_FIRMWARE_VERSION,
    };

    /**
     * IFEVER_DEVICE_VERIFY (21) appears only in this list.
     */
    public static final Integer[] IFEVER_BLE_COMMAND_LIST = {
            SYNC_TIME,
            GET_FIRMWARE_VERSION,
            GET_DEVICE_DATA,
            GET_POWER,
            IFEVER_DEVICE_VERIFY
    };
    /**
     * 体温纸盒
     */
    public static final Integer[] PAPER_BOX_BLE_COMMAND_LIST = {
            GET_FIRMWARE_VERSION,
            GET_DEVICE_DATA,
            GET_POWER,
            SEND_HISTORY_DATA_ACK,
            GET_DEVICE_INFO,
            SET_MEASURE_RID,
            SET_MEASURE_UID,
            SET_MEASURE_TIME,
            DEVICE_START_TEST,
            DEVICE_REBOOT,
            SET_DEVICE_MODE,
            CLEAR_DEVICE_DATA,
            DEVICE_INFO_NOTIFY,
            DEVICE_OFFLINE_TEST,
            SYNC_TIME,
            GET_TIME,
            GET_DEVICE_BOX_INFO,
            GET_DEVICE_BOX_IMAGE,
            DEVICE_BOX_OTA,
            GET_DEVICE_BOX_IMAGE_DATA,
            CLEAR_DEVICE_BOX_IMAGE,
            SET_DEVICE_BOX_TIMEOUT,
            SET_DEVICE_BOX_CARD_ID,
            SET_DEVICE_BOX_CARD_LINE_TEST_MODE,
            RESET_DEVICE_BOX_CARD_LINE,
            GET_DEVICE_BOX_CARD_LINE_STATUS,
            GET_DEVICE_BOX_DATA

    };

    /**
     * Every code here is also in PAPER_BOX_BLE_COMMAND_LIST, and of the box-group codes it keeps
     * only GET_DEVICE_BOX_INFO.
     */
    public static final Integer[] PAPER_BOX_LD_BLE_COMMAND_LIST = {
            GET_FIRMWARE_VERSION,
            GET_DEVICE_DATA,
            GET_POWER,
            SEND_HISTORY_DATA_ACK,
            GET_DEVICE_INFO,
            DEVICE_REBOOT,
            CLEAR_DEVICE_DATA,
            DEVICE_INFO_NOTIFY,
            SYNC_TIME,
            GET_DEVICE_BOX_INFO
    };

    //命令返回结果码
    public static class ResultCode {
        /**
         * Result codes use their own numbering: 0 and 1 for ordinary outcomes, -1 for failure, 10
         * to 14 for OTA stages and 21 to 24 for OAD stages.
         */
        public static final int RESULT_OK = 0;                  //成功标识
        public static final int RESULT_START = 1;               //开始标识
        public static final int RESULT_FAIL = -1;               //失败

        public static final int RESULT_OTA_INIT = 10;           //进入OTA
        public static final int RESULT_OTA_START = 11;          //开始OTA
        public static final int RESULT_OTA_PROGRESS = 12;       //OTA升级进度
        public static final int RESULT_OTA_FAIL = 13;           //OTA失败
        public static final int RESULT_OTA_END = 14;            //OTA升级结果

        public static final int RESULT_OAD_START = 21;          //OAD开始
        public static final int RESULT_OAD_PROGRESS = 22;       //OAD升级进度
        public static final int RESULT_OAD_END = 23;            //OAD升级结果
        public static final int RESULT_OAD_FAIL = 24;           //OAD升级失败
    }

    //耳温枪专用
    public static class ThermometerUnit {
        /**
         * Unit values start at 1, unlike the deprecated command codes SYNC_THERMOMETER_UNIT_C (0)
         * and SYNC_THERMOMETER_UNIT_F (1), so values from the two groups must not be mixed.
         */
        public static final int THERMOMETER_UNIT_C = 1;         //耳温枪设备温度单位：摄氏度
        public static final int THERMOMETER_UNIT_F = 2;         //耳温枪设备温度单位：华氏度
    }

    //耳温枪专用
    public static class MeasureMode {
        /**
         * MODE_NAME is zero-based while the mode constants start at 1, so a mode's label is
         * MODE_NAME[mode - 1]. For example, ARMPIT (3) maps to index 2, R.string.mode_armpit, and
         * indexing with the raw value 3 would run past the end.
         */
        public static final int[] MODE_NAME = {R.string.mode_prediction, R.string.mode_oral_cavity, R.string.mode_armpit};     //1:prediction 2:oral 3:armpit
        public static final int PREDICTION = 1;                     //预测模式
        public static final int ORAL_CAVITY = 2;                    //口腔模式
        public static final int ARMPIT = 3;                         //腋窝模式

    }
}
