package com.example.ble_uart;

/**
 * Settings shared by the screens and the aux tank tables that SetupActivity sends to the module.
 * Every table has the layout [0] size N in gallons, [1] max resistance (two bytes), [2] min
 * resistance (one byte, under 256), then N+1 values from index 3.
 */
public class TankData {

    public static int MainFuelTankSize;
    public static int AuxFuelTankSize;
    /** Part number of the aux tank the module reports, 16063 until it does. */
    public static int TankSelected = 16063;
    public static byte MPG;
    public static int DTC_Code;
    /** 0 shows tank levels in gallons, 1 in percent. */
    public static int TankDisplayUnits;
    /** The table values of the tank chosen in setup. */
    public static int[] RArray;

    public static final int[] Aux70TB = table(70);
    public static final int[] Aux37XB = table(37);
    public static final int[] Aux50ASXB = table(50);
    public static final int[] Aux75ASXB = table(75);
    public static final int[] Aux98ASXB = table(98);
    public static final int[] earthroamer = table(60);
    public static final int[] Aux35ICC = table(35);
    public static final int[] Aux30CC = table(30);
    public static final int[] Aux34CC = table(34);
    public static final int[] Aux50ADXB = table(50);
    public static final int[] Aux74XB = table(74);
    public static final int[] Aux45HW = table(45);
    public static final int[] Aux100XB = table(100);
    public static final int[] Aux30TB = table(30);
    public static final int[] Aux50TB = table(50);
    public static final int[] Aux40TB = table(40);
    public static final int[] Aux50FDCC = table(50);
    public static final int[] Aux98ADXB = table(98);
    public static final int[] Aux40RamBoxXB = table(40);
    public static final int[] Aux50ASXBRCB = table(50);
    public static final int[] Aux75ASXBRCB = table(75);
    public static final int[] Aux100XBRCB = table(100);

    /**
     * The real sender curves are not known here: the N+1 values fall evenly from the max
     * resistance at empty to the min resistance at full.
     */
    private static int[] table(int gallons) {
        final int maxR = 300, minR = 30;
        int[] t = new int[gallons + 4];
        t[0] = gallons;
        t[1] = maxR;
        t[2] = minR;
        for (int i = 0; i <= gallons; i++) {
            t[3 + i] = maxR - (maxR - minR) * i / gallons;
        }
        return t;
    }
}
