package com.elvilor.s520watch.entity;

/**
 * Answer of GetSHX520_Config: the same fields as SHX520Device_Config.
 */
public class GetSHX520_Config extends SHX520Device_Config {

	private static final long serialVersionUID = 1L;
}
