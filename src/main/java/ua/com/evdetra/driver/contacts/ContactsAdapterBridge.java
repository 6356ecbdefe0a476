/*
 * Chooses a contacts-provider adapter by platform SDK level when the class is initialised, and
 * exposes content URIs, pick intents and cursor column readers through it. Callers go through
 * INSTANCE, and each pick intent pairs ACTION_PICK with whichever URI the chosen subclass returns.
 */
package ua.com.evdetra.driver.contacts;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

abstract public class ContactsAdapterBridge {
        
	public static final ContactsAdapterBridge INSTANCE = buildBridge();
	
	private static ContactsAdapterBridge buildBridge() {
		final int sdkInt = new Integer(Build.VERSION.SDK).intValue();
		// Levels below Eclair get the older Contacts adapter; Eclair and later get the
		// ContactsContract one.
		if(sdkInt < Build.VERSION_CODES.ECLAIR){
				return new OldContactsAdapterBridge();
		}else{
			return new NewContactsAdapterBridge();			
		}		
	}
	
	public abstract Uri getPhonesContentUri();
	
	public Intent getPhonesActionPick(){
		return new Intent(Intent.ACTION_PICK, getPhonesContentUri());
	}
		
	public abstract Uri getContactsContentUri();
	
	public Intent getContactsActionPick(){
		return new Intent(Intent.ACTION_PICK, getContactsContentUri());
	}

	public abstract Uri getContactGroupsContentUri();
	
	public Intent getContactGroupssActionPick(){
		return new Intent(Intent.ACTION_PICK, getContactGroupsContentUri());
	}

	public abstract String getPhoneNumber(Cursor c);
		
	public abstract String getDisplayName(Cursor c);	
			
}
