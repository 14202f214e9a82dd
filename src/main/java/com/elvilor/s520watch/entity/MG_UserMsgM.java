package com.elvilor.s520watch.entity;

import java.util.Date;

/**
 * One message; also a row of the local table MG_UserMsgM (column = "S520WATCH_" + field name,
 * so every field has a public get and set).
 */
public class MG_UserMsgM implements SqliteEntity {

	private static final long serialVersionUID = 1L;

	private String _id;
	private int IsRead;
	private String UserId;
	private int SendState;
	private String From;
	private String To;
	private int MsgType;
	private String Url;
	private Date CreateTime;
	private String Title;
	private String Context;
	private String ContextData;
	private String Desc;
	private String From_U_Image;
	private boolean IIsSender;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public int getIsRead() {
		return IsRead;
	}

	public void setIsRead(int isRead) {
		this.IsRead = isRead;
	}

	public String getUserId() {
		return UserId;
	}

	public void setUserId(String userId) {
		this.UserId = userId;
	}

	public int getSendState() {
		return SendState;
	}

	public void setSendState(int sendState) {
		this.SendState = sendState;
	}

	public String getFrom() {
		return From;
	}

	public void setFrom(String from) {
		this.From = from;
	}

	public String getTo() {
		return To;
	}

	public void setTo(String to) {
		this.To = to;
	}

	public int getMsgType() {
		return MsgType;
	}

	public void setMsgType(int msgType) {
		this.MsgType = msgType;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		this.Url = url;
	}

	public Date getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(Date createTime) {
		this.CreateTime = createTime;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		this.Title = title;
	}

	public String getContext() {
		return Context;
	}

	public void setContext(String context) {
		this.Context = context;
	}

	public String getContextData() {
		return ContextData;
	}

	public void setContextData(String contextData) {
		this.ContextData = contextData;
	}

	public String getDesc() {
		return Desc;
	}

	public void setDesc(String desc) {
		this.Desc = desc;
	}

	public String getFrom_U_Image() {
		return From_U_Image;
	}

	public void setFrom_U_Image(String from_U_Image) {
		this.From_U_Image = from_U_Image;
	}

	public boolean getIIsSender() {
		return IIsSender;
	}

	public void setIIsSender(boolean iIsSender) {
		this.IIsSender = iIsSender;
	}
}
