/*
 * Checks the package-name store the application hands out. Asking with true and then false returns
 * the same DAO. Names shipped in the pkgs asset are found and others are not. Names added from a
 * JSON array stay, and a second DAO over a new helper finds them too.
 */
package com.brivovia.gamecenter.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brivovia.gamecenter.BrivoViaApplication;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrivoViaPkgsDAOTest {

    @Test
    public void unpackedPkgsAnswersIsThisAGameAndKeepsAddedNames() {
        BrivoViaApplication app = BrivoViaApplication.getInstance();
        BrivoViaPkgsDAO dao = app.getBrivoViaPkgsDAO(true);
        assertSame(dao, app.getBrivoViaPkgsDAO(false));

        // names shipped in the "pkgs" asset
        assertTrue(dao.existsPkgName("com.stubgames.blockfall"));
        assertTrue(dao.existsPkgName("com.stubgames.tennisace"));
        assertFalse(dao.existsPkgName("com.android.settings"));
        assertFalse(dao.existsPkgName("com.stubgames.newhit"));

        // what the server names as games is added; a known name is no error
        dao.addPkgNameArray(new JSONArray().put("com.stubgames.newhit").put("com.stubgames.blockfall"));
        assertTrue(dao.existsPkgName("com.stubgames.newhit"));
        // blockfall was already known; adding it again raises nothing and keeps it found.
        assertTrue(dao.existsPkgName("com.stubgames.blockfall"));
        // A separate DAO over a fresh helper still finds the added name, so it went into the
        // database and not only into the first DAO.
        assertTrue(new BrivoViaPkgsDAO(new BrivoViaPkgsDBHelper(app)).existsPkgName("com.stubgames.newhit"));
    }
}
