package com.elvilor.s520watch.entity;

import java.util.List;

/**
 * One packet of the push socket: {"CMD":"...","Parameters":[...]}.
 */
public class UserMsgPackage {

	public String CMD;
	private List<Object> Parameters;

	public List<Object> getParameters() {
		return Parameters;
	}
}
