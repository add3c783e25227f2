/*
 * Exposes readAll to the web layer, which returns device contacts as {contacts: [{name, phones,
 * email}], count}. If the "contacts" permission alias is not granted, it asks for it and resumes
 * in afterPermission. The provider queries then run on a new thread, which resolves or rejects the
 * call. query walks phone rows to build one Entry per contact id, attaches one email per entry,
 * then flattens the entries with mobile numbers listed before other numbers.
 */
package in.velvanor.crm;

import android.Manifest;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@CapacitorPlugin(
        name = "SaylContacts",
        permissions = {@Permission(alias = "contacts", strings = {Manifest.permission.READ_CONTACTS})}
)
public class SaylContactsPlugin extends Plugin {
    @PluginMethod
    public void readAll(PluginCall call) {
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            // Capacitor holds the call and invokes the callback by this method-name string, so it
            // must match afterPermission exactly.
            requestPermissionForAlias("contacts", call, "afterPermission");
            return;
        }
        read(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        if (getPermissionState("contacts") == PermissionState.GRANTED) read(call);
        else call.reject("Contacts permission was denied", "PERMISSION_DENIED");
    }

    private void read(PluginCall call) {
        // Every readAll starts its own thread, so the provider queries run off the thread that
        // invoked the plugin.
        new Thread(() -> {
            try {
                call.resolve(query());
            } catch (Exception e) {
                // Any exception from the queries, including a null cursor access, becomes a
                // rejection carrying its message.
                call.reject("Could not read contacts: " + e.getMessage());
            }
        }).start();
    }

    private JSObject query() {
        ContentResolver resolver = getContext().getContentResolver();
        // Insertion order follows the first phone row seen for each contact, and rows come sorted
        // by display name case-insensitively, so the output is ordered by name.
        Map<Long, Entry> byId = new LinkedHashMap<>();
        String[] phoneProjection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE
        };
        try (Cursor phones = resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                phoneProjection,
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC"
        )) {
            // A null cursor ends the loop immediately, giving an empty result rather than an
            // error.
            while (phones != null && phones.moveToNext()) {
                // Indices 0 to 3 follow the order of phoneProjection; reordering that array breaks
                // these reads.
                long id = phones.getLong(0);
                String raw = phones.getString(2);
                // Blank numbers are skipped before an Entry is created, so a contact whose numbers
                // are all blank never appears, not even with an email.
                if (raw == null || raw.trim().isEmpty()) continue;
                Entry entry = byId.get(id);
                if (entry == null) {
                    entry = new Entry();
                    String name = phones.getString(1);
                    // The name comes from the first non-blank row for this id.
                    entry.name = name == null ? "" : name.trim();
                    byId.put(id, entry);
                }
                List<String> target = phones.getInt(3) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE ? entry.mobile : entry.other;
                String number = raw.trim();
                // Duplicates are matched on the exact trimmed string across both lists. A number
                // saved as both mobile and home stays only in the list of whichever row came
                // first, while "+91 98…" and "9198…" are kept as distinct.
                if (!entry.mobile.contains(number) && !entry.other.contains(number)) target.add(number);
            }
        }
        try (Cursor emails = resolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Email.ADDRESS
                },
                null,
                null,
                null
        )) {
            while (emails != null && emails.moveToNext()) {
                // Emails for ids not in the map are ignored, so contacts without a phone number
                // are never returned.
                Entry entry = byId.get(emails.getLong(0));
                String address = emails.getString(1);
                // Only the first non-null address in provider order is kept.
                if (entry != null && entry.email.isEmpty() && address != null) entry.email = address.trim();
            }
        }
        JSArray contacts = new JSArray();
        for (Entry entry : byId.values()) {
            JSArray phones = new JSArray();
            for (String number : entry.mobile) phones.put(number);
            for (String number : entry.other) phones.put(number);
            JSObject contact = new JSObject();
            contact.put("name", entry.name);
            contact.put("phones", phones);
            contact.put("email", entry.email);
            contacts.put(contact);
        }
        JSObject result = new JSObject();
        result.put("contacts", contacts);
        // Equals the length of the contacts array, since each entry yields one contact.
        result.put("count", byId.size());
        return result;
    }

    private static final class Entry {
        String name = "";
        final List<String> mobile = new ArrayList<>();
        final List<String> other = new ArrayList<>();
        String email = "";
    }
}
