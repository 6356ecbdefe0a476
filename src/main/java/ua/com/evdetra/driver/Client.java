/*
 * Holds a client's phone and display name, plus a separately set discount. saveToDb writes the
 * name and phone to the clients table, inserting a row on the first call and updating that row by
 * _id on later calls.
 */
package ua.com.evdetra.driver;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class Client {

	private Context mContext;
	private String displayName;
	private String phone;
	/**
	 * -1 means the client is not stored yet; the first successful saveToDb replaces it with the
	 * new row id.
	 */
	private long id = -1;
	private float discounter;

	public Client(Context context, String displayName, String phone) {
		mContext = context;
		this.displayName = displayName;
		this.phone = phone;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Overwrites both fields with fixed values and reads no cursor.
	 */
	public void fillFromContactDataCursor() {
		
		phone = "777";
		displayName = "ЛЕСНАЯ 3";

	}

	public long saveToDb(SQLiteDatabase database, float contractDiscount) {
		// добавим значения в базу
		ContentValues values = new ContentValues();
		values.put("phone", phone);
		// The display name is stored in the address column.
		values.put("address", displayName);

		if(id == -1){
			// если клиент ещё не сохранён
			// добавим клиента
	        id = database.insertOrThrow("clients", null, values);
		}else{
			// если такой клиент уже есть — обновим данные
			// запись уникальная по _id
			database.update("clients", values, "_id=" + id, null);
		}

        return id;
	}
	
	public void setDiscounter(float discounter) {
		this.discounter = discounter;
	}
	
	public float getDiscounter() {
		return this.discounter;
	}

}
