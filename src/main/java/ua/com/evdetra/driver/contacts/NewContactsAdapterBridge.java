/*
 * Maps the bridge's requests onto the ContactsContract provider: groups, contacts and phone
 * content URIs, plus reading a phone number and display name from the cursor's current row.
 */
package ua.com.evdetra.driver.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

class NewContactsAdapterBridge extends ContactsAdapterBridge {

	@Override
	public Uri getContactGroupsContentUri() {
		return ContactsContract.Groups.CONTENT_URI;
	}

	@Override
	public Uri getContactsContentUri() {
		return ContactsContract.Contacts.CONTENT_URI;
	}

	@Override
	public Uri getPhonesContentUri() {
		return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	}

	@Override
	public String getPhoneNumber(Cursor c) {
		// For phone rows DATA1 holds the number, so the cursor must include that column.
		return c.getString(c.getColumnIndex(ContactsContract.Data.DATA1));
	}
	
	@Override
	public String getDisplayName(Cursor c) {
		return c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
	}
}
