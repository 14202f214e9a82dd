package com.elvilor.s520watch.entity;

import java.io.Serializable;

/**
 * The last position block of SHX520SigleAddressQueryResult (no member is read yet).
 */
public class LastLocation implements Serializable {

	private static final long serialVersionUID = 1L;
}
