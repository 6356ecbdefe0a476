/*
 * Maps the bridge's requests onto the older Contacts provider, used below Eclair: groups, people
 * and phones URIs, and number and display-name columns read from the cursor's current row.
 */
package ua.com.evdetra.driver.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

@SuppressWarnings("deprecation")
class OldContactsAdapterBridge extends ContactsAdapterBridge {

	@Override
	public Uri getContactGroupsContentUri() {
		return Contacts.Groups.CONTENT_URI;
	}

	@Override
	public Uri getContactsContentUri() {
		return Contacts.People.CONTENT_URI;
	}

	@Override
	public Uri getPhonesContentUri() {
		return Contacts.Phones.CONTENT_URI;
	}

	@Override
	public String getPhoneNumber(Cursor c) {
		return c.getString(c.getColumnIndex(Contacts.Phones.NUMBER));
	}
	
	@Override
	public String getDisplayName(Cursor c) {
		return c.getString(c.getColumnIndex(Contacts.People.DISPLAY_NAME));
	}
}
