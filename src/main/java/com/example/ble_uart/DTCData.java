package com.example.ble_uart;

/**
 * Trouble-code flags, the fallbacks Error1Activity uses when the module has not reported a DTC
 * key. pump_disconnected follows the module's PumpDisconnected value.
 */
public class DTCData {
    public boolean FL;
    public boolean clogged;
    public boolean under_resistance;
    public boolean over_resistance;
    public boolean sender_open;
    public boolean pump_malfunction;
    public boolean temperature;
    public boolean over_temp;
    public boolean over_current_high;
    public boolean over_current_low;
    public boolean overcurrent;
    public boolean undercurrent;
    public boolean fuse_blown;
    public boolean pump_disconnected;
}
