/*
 * Merges a profile update from the body's "person" object into the person already stored locally,
 * then saves it and passes it to RemarkIntentService. Only the nickname and the profile photo are
 * copied over. The message never notifies or calls back, and it always ends no longer pending.
 */
package com.ralnevia.android.message;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.ralnevia.android.RemarkIntentService;
import com.ralnevia.android.nano.RemarkProtos.Person;
import com.ralnevia.android.util.RemarkDbHelper;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonUpdateMessage extends BaseMessage {

    public PersonUpdateMessage(Context context, MessageCallback cb, int interactiveMode, String body) {
        super(context, cb, interactiveMode, body);
    }

    @Override
    public void handle() {
        try {
            JSONObject personJson = getJsonBody().getJSONObject("person");
            Person person = new Gson().fromJson(personJson.toString(), Person.class);

            Person oldPerson = RemarkDbHelper.getPerson(context, person.id);
            // An id with no stored person is ignored, so an update never creates a new record.
            if (oldPerson != null) {
                // An empty nickname such as "" keeps the stored one.
                if (person.nickname != null && !TextUtils.isEmpty(person.nickname)) {
                    oldPerson.nickname = person.nickname;
                }
                if (person.profilePhoto != null && !TextUtils.isEmpty(person.profilePhoto)
                        && (URLUtil.isHttpsUrl(person.profilePhoto) || URLUtil.isHttpUrl(person.profilePhoto))) {
                    oldPerson.profilePhoto = person.profilePhoto;
                }
                RemarkDbHelper.savePersons(context, new Person[]{oldPerson});
                RemarkIntentService.updatePerson(context, oldPerson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached after a JSONException or an unknown person as well, so the message never stays
        // pending.
        setPending(false);
    }

    @Override
    public void createNotification() {
    }

    @Override
    public void notifyClient() {
    }
}
