/*
 * Stores users in the database that TestApp opens for each test. The checks go through the model's
 * own fillers: saveAlbumsAndBlocks writes the user and its parts, and loadAlbumsAndBlocks reads
 * them back. The first test checks a round trip of a questionnaire attribute, then that deleting
 * the user also removes its attributes. The second test saves the same photo id twice with new
 * values and expects the second save to win.
 */
package ru.zendavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.activeandroid.sebbia.query.Select;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;

/** The signed-in user with its questionnaire blocks is kept in the database through its model fillers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class UserStoreTest {

    @Test
    public void userWithBlocksIsSavedReadBackAndDeletedWithThem() {
        User user = new User("anna");
        user.userId = 42;
        UserBlock block = new UserBlock("me");
        block.addAttr(new UserBlockAttr("height", "170"));
        user.getBlocks().put("me", block);
        // Saves the user together with the block and its attribute.
        user.saveAlbumsAndBlocks();

        // executeSingle returns null when no row has that login, which the later assertNull relies
        // on.
        User stored = new Select().from(User.class).where("login = ?", "anna").executeSingle();
        // The blocks are checked only after loadAlbumsAndBlocks, the filler that reads them back.
        stored.loadAlbumsAndBlocks();
        assertEquals(42, stored.userId);
        assertEquals("170", stored.getBlocks().get("me").getAttr("height").getValue());

        stored.delete();
        assertNull(new Select().from(User.class).where("login = ?", "anna").executeSingle());
        // Counts every UserBlockAttr row in the table, so any attribute left over from the user
        // fails it.
        assertEquals(0, new Select().from(UserBlockAttr.class).count());
    }

    /** A stored photo that the server renames or moderates keeps the change after the next save. */
    @Test
    public void changesToAStoredPhotoAreSaved() throws Exception {
        User user = new User("bella");
        // Photo 7 is first stored with name Beach and state 0.
        user.mainAlbum.loadPhotosFromJson(new JSONArray().put(new JSONObject().put("id", 7).put("name", "Beach").put("state", 0)));
        user.saveAlbumsAndBlocks();
        // The same id 7 returns with new name and state, so the second save must update the stored
        // photo, not keep the old values.
        user.mainAlbum.loadPhotosFromJson(new JSONArray().put(new JSONObject().put("id", 7).put("name", "Sunset").put("state", 2)));
        user.saveAlbumsAndBlocks();

        User stored = new Select().from(User.class).where("login = ?", "bella").executeSingle();
        stored.loadAlbumsAndBlocks();
        // Reads the photo back by its id through the reloaded album.
        assertEquals("Sunset", stored.mainAlbum.findPhoto(7).photoName);
        assertEquals(2, stored.mainAlbum.findPhoto(7).state);
    }
}
