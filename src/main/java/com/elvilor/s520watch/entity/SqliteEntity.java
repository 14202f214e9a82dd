/*
 * Marks serializable types stored locally that expose a string id through get_id and set_id.
 */
package com.elvilor.s520watch.entity;

import java.io.Serializable;

/**
 * 本地化数据实体标识
 * 
 */
public interface SqliteEntity extends Serializable{
	String get_id();
	void set_id(String id);
}
