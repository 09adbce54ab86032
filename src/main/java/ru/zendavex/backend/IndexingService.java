/*
 * Reads every stored OtherUser row and pushes it to Firebase App Indexing as two entries that
 * share one URL: a person document and a note document. onHandleIntent builds both entries for all
 * rows and sends them in one batch update. indexUser sends the two entries for a single user as
 * separate updates. Both builders read the same user fields and the class-wide base URL, which is
 * resolved once from the application's resources when the class loads.
 */
package ru.zendavex.backend;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.activeandroid.sebbia.query.Select;
import com.gamemeet.datingapp.best.date.R;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Indexables;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.user.OtherUser;

/**
 * Class for indexing people
 */
public class IndexingService extends IntentService {

    /**
     * Evaluated at class initialisation, so the application instance must already exist when this
     * class is first used; each document URL is this base followed by the user's id.
     */
    private static String indexingBaseUrl = LPApplication.getInstance().getResources().getString(R.string.BASE_APP_INDEXING_URL);

    public IndexingService() {
        super("IndexingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v("TEST", "personToIndex:onHandleIntent");

        // index people into google app indexing service
        ArrayList<Indexable> allPersonsToIndex = new ArrayList<>();
        // Loads all rows with the highest uid first; for three stored users the loop adds six
        // entries, a person entry then a note entry for each.
        List<OtherUser> usersList = new Select().from(OtherUser.class).orderBy("uid DESC").execute();
        for(OtherUser user: usersList) {
            if (user == null)
                continue;

            allPersonsToIndex.add(buildPersonDocument(user));
            allPersonsToIndex.add(buildNoteDocument(user));
        }
        int textSize = allPersonsToIndex.size();
        // With no users the list stays empty and no update call is made at all.
        if (textSize > 0) {
            Indexable[] personArray = allPersonsToIndex.toArray(new Indexable[allPersonsToIndex.size()]);
            FirebaseAppIndex.getInstance().update(personArray);
        }
    }

    public static Indexable buildPersonDocument(OtherUser user) {
        // A missing avatar becomes an empty image string and a missing name an empty name; gender
        // is "Male" only for sexId 1, and every other value gives "Female"; address joins country
        // and city with a comma.
        Indexable personToIndex = Indexables.personBuilder()
                .setUrl(indexingBaseUrl + user.userId)
                .setImage(user.getAvatarBigUrl() == null ? "" : user.getAvatarBigUrl())
                .setDescription(user.status)
                .put("birthDate", new String[]{user.birth})
                .put("age", new long[]{user.age})
                .put("city", new String[]{user.cityName})
                .put("country", new String[]{user.countryName})
                .put("address", new String[]{user.countryName + "," + user.cityName})
                .put("gender", new String[]{user.sexId == 1 ? "Male" : "Female"})
                .setName(user.name != null ? user.name : "")
                .setIsSelf(false)
                .build();
        Log.v("TEST", "personToIndex:" + personToIndex + " ");
        return personToIndex;
    }

    public static Indexable buildNoteDocument(OtherUser user) {
        // Unlike the person document, the status goes into the text, and the name carries the age
        // when it is positive: a user aged 30 gets the name followed by ", 30", while age 0 leaves
        // the bare name.
        Indexable noteToIndex = Indexables.noteDigitalDocumentBuilder()
                .setUrl(indexingBaseUrl + user.userId)
                .setImage(user.getAvatarBigUrl() == null ? "" : user.getAvatarBigUrl())
                .setText(user.status)
                .put("birthDate", new String[]{user.birth})
                .put("age", new long[]{user.age})
                .put("city", new String[]{user.cityName})
                .put("country", new String[]{user.countryName})
                .put("address", new String[]{user.countryName + "," + user.cityName})
                .put("gender", new String[]{user.sexId == 1 ? "Male" : "Female"})
                .setName(user.name != null ? user.name + (user.age > 0 ? ", " + user.age : "") : "")
                .build();
        Log.v("TEST", "noteToIndex:" + noteToIndex + " ");
        return noteToIndex;
    }

    /**
     * Reuses the same builders as onHandleIntent but sends the two entries as two separate update
     * calls instead of one batch.
     */
    public static void indexUser(OtherUser user) {
        Indexable personIndex = buildPersonDocument(user);
        FirebaseAppIndex.getInstance().update(personIndex);
        Indexable noteIndex = buildNoteDocument(user);
        FirebaseAppIndex.getInstance().update(noteIndex);
    }
}
