package in.velvanor.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;

import stubs.ContactsProvider;

public class SaylContactsPluginTest extends AppTest {
    @Before
    public void addContacts() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        phone(1, "Carol", "999", Phone.TYPE_MOBILE);
        phone(2, "alice", "555", Phone.TYPE_WORK);
        phone(2, "alice", " 777 ", Phone.TYPE_MOBILE);
        phone(2, "alice", "555", Phone.TYPE_MOBILE);
        phone(3, "Bob", "  ", Phone.TYPE_MOBILE);
        email(2, null);
        email(2, " alice@crm.example ");
        email(2, "second@crm.example");
        email(3, "bob@crm.example");
    }

    private void phone(long id, String name, String number, int type) {
        ContentValues row = new ContentValues();
        row.put(Phone.CONTACT_ID, id);
        row.put(Phone.DISPLAY_NAME, name);
        row.put(Phone.NUMBER, number);
        row.put(Phone.TYPE, type);
        insert(Phone.CONTENT_URI, row);
    }

    private void email(long id, String address) {
        ContentValues row = new ContentValues();
        row.put(Email.CONTACT_ID, id);
        row.put(Email.ADDRESS, address);
        insert(Email.CONTENT_URI, row);
    }

    private void insert(Uri uri, ContentValues row) {
        context.getContentResolver().insert(uri, row);
    }

    @Test
    public void answersThePageWithContactsWhenGranted() throws Exception {
        grant(Manifest.permission.READ_CONTACTS);
        start(launch(null));
        post("SaylContacts", "readAll", "{}");
        JSONObject answer = answer();
        assertEquals(true, answer.getBoolean("success"));
        assertEquals("{\"contacts\":[{\"name\":\"alice\",\"phones\":[\"777\",\"555\"],\"email\":\"alice@crm.example\"},"
                + "{\"name\":\"Carol\",\"phones\":[\"999\"],\"email\":\"\"}],\"count\":2}", answer.getJSONObject("data").toString());
    }

    @Test
    public void asksForContactsAndRejectsOnDenial() throws Exception {
        MainActivity activity = start(launch(null));
        PermissionsRequest startup = shadowOf(activity).getLastRequestedPermission();
        deny(activity, startup);
        post("SaylContacts", "readAll", "{}");
        PermissionsRequest request = await(() -> {
            PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
            return last == startup ? null : last;
        });
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        deny(activity, request);
        JSONObject error = answer().getJSONObject("error");
        assertEquals("Contacts permission was denied", error.getString("message"));
        assertEquals("PERMISSION_DENIED", error.getString("code"));
    }

    /** Answers a permission request with a denial, as the system's dialog does. */
    private void deny(MainActivity activity, PermissionsRequest request) {
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", denied);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, result);
    }
}
