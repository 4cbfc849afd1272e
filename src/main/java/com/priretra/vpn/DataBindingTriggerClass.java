package com.priretra.vpn;

/**
 * Empty placeholder class for data binding.
 */
public class DataBindingTriggerClass {
}
