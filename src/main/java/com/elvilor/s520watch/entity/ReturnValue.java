/*
 * A serializable result holder with a success flag, an api name, an ApiAction and an untyped
 * result.
 */
package com.elvilor.s520watch.entity;

import com.elvilor.s520watch.config.ApiAction;

import java.io.Serializable;

public class ReturnValue implements Serializable{

	private static final long serialVersionUID = -567557373778520816L;
	public boolean isSuccess;
	public String api;
	public ApiAction action;
	public Object result;
}
