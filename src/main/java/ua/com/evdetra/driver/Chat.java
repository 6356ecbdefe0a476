/*
 * Keeps one chat's messages as six parallel string lists that share the same index, keyed by the
 * stamp value. addItem merges incoming messages by stamp: it updates a message it already holds or
 * appends a new one. It reports true only when it appends a new incoming message. setSending
 * rewrites a stored message's id, and clearItems empties the chat and disables it.
 */
package ua.com.evdetra.driver;

import java.util.ArrayList;

public class Chat {
		
	/**
	 * Index i in each of these lists describes the same message, so every append must touch all
	 * six, or getSize and the getters will disagree.
	 */
	private ArrayList<String> YID = new ArrayList<String>();
	private ArrayList<String> YDATE = new ArrayList<String>();
	private ArrayList<String> YSELF = new ArrayList<String>();
	private ArrayList<String> YTEXT = new ArrayList<String>();
	/**
	 * "0" marks an unread incoming message, and "1" marks a message that was read or was sent by
	 * this side.
	 */
	private ArrayList<String> NEW_MESSAGE = new ArrayList<String>();
	private ArrayList<String> YSTAMP = new ArrayList<String>();
		
	private boolean CHAT_ENABLE = false;
	
	public String getYID(int position) {
		return YID.get(position);
	}
	
	public String getYDATE(int position) {
		return YDATE.get(position);
	}
	
	public String getYSELF(int position) {
		return YSELF.get(position);
	}
	
	public String getYTEXT(int position) {
		return YTEXT.get(position);
	}
	
	public String getNEW_MESSAGE(int position) {
		return NEW_MESSAGE.get(position);
	}
	
	public String getYSTAMP(int position) {
		return YSTAMP.get(position);
	}
	
	public int getSize() {
		return YID.size();
	}
	
	public boolean getChatEnable() {
		return CHAT_ENABLE;
	}
	
	public void setChatEnable(boolean isEnable) {
		CHAT_ENABLE = isEnable;
	}
	
	/**
	 * Example: on an empty chat, addItem("5","t","0","hi","s1") appends an unread message and
	 * returns true. Calling it again with stamp "s1" overwrites the fields, marks the message read
	 * and returns false. A null yself throws at equals.
	 */
	public boolean addItem(String yid, String ydate, String yself, String ytext, String ystamp) {
		int index = -1;  
		   
		index = YSTAMP.indexOf(ystamp);
		if (index != -1) {
			YID.set(index, yid);
			YDATE.set(index, ydate);
			YSELF.set(index, yself);
			YTEXT.set(index, ytext);
			NEW_MESSAGE.set(index, "1");
		} else if (YSTAMP.indexOf(ystamp) == -1) {
			YID.add(yid);
			YDATE.add(ydate);
			YSELF.add(yself);
			YTEXT.add(ytext);
			YSTAMP.add(ystamp);
			if (yself.equals("0")) {
				NEW_MESSAGE.add("0");
				return true;
			} else {
				NEW_MESSAGE.add("1");	
			}
		}
		return false;
	}
	
	public boolean clearItems() {		
		YID.clear();
		YDATE.clear();
		YSELF.clear();
		YTEXT.clear();
		NEW_MESSAGE.clear();
		YSTAMP.clear();
		// Disables the chat as well, and always reports success.
		CHAT_ENABLE = false;
		return true; 
	}
	
	public void setSending(String ystamp) {
		try {
			int index = -1;
			
			// An unknown stamp leaves everything unchanged; for a known stamp the message's id
			// becomes the stamp itself.
			index = YSTAMP.indexOf(ystamp);
			if (index > -1) {
				YID.set(index, ystamp);
				LogCat.v("[CHAT] message: " + YTEXT.get(index) + " id: " + YID); 
			}
		} catch (Exception e) {
			LogCat.v(e.toString());
		}
	}
}
