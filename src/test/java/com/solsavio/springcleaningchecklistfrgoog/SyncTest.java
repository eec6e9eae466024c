/*
 * Exercises both sync directions: building the JSON payload of local changes, and applying the
 * server's answer; it also covers sharing lists with other users. Each test starts from a fresh
 * Garage list with one Tools category and one Rake item, made in makeList. Answers are assembled
 * with answer, list and userList. Their statuses and per-field Lmd times decide what the database
 * applies: a field is taken only when its Lmd is strictly newer than the local one, and a list
 * whose guid is unknown is inserted.
 */
package com.solsavio.springcleaningchecklistfrgoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solsavio.springcleaningchecklistfrgoog.model.ItemList;
import com.solsavio.springcleaningchecklistfrgoog.model.MyList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 15, 16 and 17: the sync payload, applying a sync answer, and sharing lists with users.
 */
public class SyncTest extends AppTestBase {
	/**
	 * Set before each test: the list, its link id, the category guid that addNewCategory returns,
	 * and the item's row id from addNewItem.
	 */
	private MyList garage;
	private String link;
	private String tools;
	private long rake;

	@Before
	public void makeList() {
		garage = newList("Garage");
		link = garage.getMyListsLinkId();
		tools = db.addNewCategory(link, "Tools");
		rake = db.addNewItem("Rake", tools, link, "Hang it up", 2f, -1999999f, null);
	}

	/** The payload's entry for the Garage list. */
	private JSONObject garagePayload() throws JSONException {
		// getSyncableContent returns the whole payload as one JSON string; its myLists array is
		// scanned for Garage's guid, giving null when Garage is not in it.
		JSONArray lists = new JSONObject(db.getSyncableContent()).getJSONArray("myLists");
		for (int i = 0; i < lists.length(); i++) {
			if (link.equals(lists.getJSONObject(i).getString("listGuid"))) {
				return lists.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The global syncStatus and each list's own syncStatus are separate fields, and
	 * applyCloudSyncChanges reads both.
	 */
	private static String answer(String status, JSONObject... lists) throws JSONException {
		return new JSONObject().put("syncStatus", status).put("myLists", new JSONArray(List.of(lists))).toString();
	}

	private static JSONObject list(String guid, String status) throws JSONException {
		return new JSONObject().put("listGuid", guid).put("syncStatus", status);
	}

	private static JSONObject userList(String email, String status) throws JSONException {
		// statusLmd is set one second past now, so the server's status is newer than any local
		// time and wins.
		return new JSONObject().put("emailId", email).put("status", status).put("statusLmd", "" + (System.currentTimeMillis() + 1000));
	}

	@Test
	public void buildsTheSyncPayload() throws JSONException {
		JSONObject payload = garagePayload();
		assertEquals("Garage", payload.getString("title"));
		assertEquals("1", payload.getString("status"));
		// The server delta is still 0 because no answer has been applied; the client delta sent is
		// the list's latest delta, which is 3 after makeList.
		assertEquals("0", payload.getString("clientsServerDeltaBeforeSync"));
		assertEquals("3", payload.getString("clientsClientDeltaSentToServer"));
		JSONObject category = payload.getJSONArray("categories").getJSONObject(0);
		assertEquals(tools, category.getString("categoryGuid"));
		assertEquals("Tools", category.getString("title"));
		assertEquals("1", category.getString("sortOrder"));
		JSONObject item = payload.getJSONArray("items").getJSONObject(0);
		assertEquals(db.getItem(rake).getItemId(), item.getString("itemGuid"));
		assertEquals(tools, item.getString("categoryGuid"));
		assertEquals("Rake", item.getString("title"));
		assertEquals("Hang it up", item.getString("notes"));
		// The quantity 2f goes out as the text of a float, 2.0.
		assertEquals("2.0", item.getString("quantity"));
		assertEquals("0", item.getString("state"));
		JSONObject user = payload.getJSONArray("userLists").getJSONObject(0);
		// TEMP, the user who created the list, is its only user row and its owner.
		assertEquals("TEMP", user.getString("emailId"));
		assertEquals("1", user.getString("ownerStatus"));
		assertEquals("53", user.getString("appId"));
		// The two seeded lists plus Garage.
		assertEquals(3, new JSONObject(db.getSyncableContent()).getJSONArray("myLists").length());
	}

	@Test
	public void sendsOnlyWhatChangedSinceTheLastSync() throws JSONException {
		// Marking delta 3 as synced leaves only the category rename, delta 4, to send. Unchanged
		// parts such as the list title, the items, the user rows and the category's sortOrder are
		// left out.
		db.updateClientDeltaSyncedWithServer(link, 3);
		db.editCategory(db.getCategory(tools).getId(), "Hand tools");
		JSONObject payload = garagePayload();
		assertFalse(payload.has("title"));
		assertFalse(payload.has("items"));
		assertFalse(payload.has("userLists"));
		JSONObject category = payload.getJSONArray("categories").getJSONObject(0);
		assertEquals("Hand tools", category.getString("title"));
		assertFalse(category.has("sortOrder"));
		assertEquals("4", payload.getString("clientsClientDeltaSentToServer"));

		// deleting a deleted category records a delta with no row changed: nothing to send, and
		// the list is marked synced
		long toolsId = db.getCategory(tools).getId();
		// This first delete takes the delta to 5, which is then marked synced. The second delete
		// records 6, so the payload holds only two keys and building it moves the synced delta to
		// 6.
		db.deleteCategory(toolsId, tools);
		db.updateClientDeltaSyncedWithServer(link, 5);
		db.deleteCategory(toolsId, tools);
		assertEquals(6, db.getMyList(link).getCurrentLatestClientDelta());
		payload = garagePayload();
		assertEquals(List.of("clientsServerDeltaBeforeSync", "listGuid"), sortedKeys(payload));
		assertEquals(6, db.getMyList(link).getClientDeltaSyncedWithServer());
	}

	private static List<String> sortedKeys(JSONObject json) {
		// Sorted so that the comparison does not depend on the order keys() returns.
		List<String> keys = new ArrayList<String>();
		json.keys().forEachRemaining(keys::add);
		Collections.sort(keys);
		return keys;
	}

	@Test
	public void appliesASyncAnswer() throws JSONException {
		String help = db.getMyListsLinkId("Help");
		String later = "" + (System.currentTimeMillis() + 1000);
		// Help's title carries a time ahead of now, so it replaces the local title;
		// serverDeltaAfterSync 9 becomes the delta already synced with the client.
		JSONObject helpList = list(help, "55").put("clientDeltaSyncedWithServer", "1").put("serverDeltaAfterSync", "9")
				.put("title", "Help and tips").put("titleLmd", later);
		// srv-list is unknown locally, so it is inserted with its category, item and user row,
		// even though every Lmd is the old time 1000.
		JSONObject camping = list("srv-list", "55").put("serverDeltaAfterSync", "4")
				.put("title", "Camping").put("titleLmd", "1000").put("status", "1").put("statusLmd", "1000")
				.put("categories", new JSONArray().put(new JSONObject().put("categoryGuid", "srv-cat").put("listGuidLmd", "1000")
						.put("title", "Tent").put("titleLmd", "1000").put("sortOrder", "1").put("sortOrderLmd", "1000")
						.put("status", "1").put("statusLmd", "1000")))
				.put("items", new JSONArray().put(new JSONObject().put("itemGuid", "srv-item").put("categoryGuid", "srv-cat")
						.put("categoryGuidLmd", "1000").put("listGuidLmd", "1000").put("title", "Pegs").put("titleLmd", "1000")
						.put("sortOrder", "1").put("sortOrderLmd", "1000").put("state", "1").put("stateLmd", "1000")
						.put("quantity", "12").put("quantityLmd", "1000").put("status", "1").put("statusLmd", "1000")))
				.put("userLists", new JSONArray().put(userList("TEMP", "1").put("sortOrder", "4").put("sortOrderLmd", "1000")
						.put("ownerStatus", "1").put("ownerStatusLmd", "1000").put("appId", "53").put("appIdLmd", "1000")));
		// The result is 55 because every list in the answer reported 55.
		assertEquals(55, db.applyCloudSyncChanges(answer("55", helpList, camping)));

		MyList updatedHelp = db.getMyList(help);
		assertEquals("Help and tips", updatedHelp.getTitle());
		assertEquals(9, updatedHelp.getServerDeltaAlreadySyncedWithClient());
		MyList inserted = db.getMyList("srv-list");
		assertEquals("Camping", inserted.getTitle());
		// The list's order comes from the user row's sortOrder, 4.
		assertEquals(4, inserted.getOrder());
		assertEquals("Tent", db.getCategory("srv-cat").getTitle());
		ItemList pegs = db.getItem("srv-item");
		assertEquals("Pegs", pegs.getTitle());
		assertEquals(12f, pegs.getQuantity(), 0f);
		assertEquals(1, db.getNumberOfItems("srv-cat"));
		// Item state 1 counts as checked, so the only item in the category leaves no unchecked
		// ones.
		assertEquals(0, db.getNumberOfUnCheckedItems("srv-cat"));
		assertTrue(db.amIListOwner("srv-list"));
		// The two seeded lists, Garage, and the inserted Camping.
		assertEquals(4, db.getAllLists().size());
	}

	@Test
	public void sharesListsWithUsers() {
		db.addNewUserList("bob@example.com", link);
		assertTrue(db.isListShared(link));
		assertTrue(db.amIListOwner(link));
		// A shared user is added with owner status 2, while TEMP stays the owner.
		assertEquals(2, db.getUserList("bob@example.com", link).getOwnerStatus());

		// Removing the share keeps bob's row with status 2, and the list no longer counts as
		// shared; adding him again shares it anew.
		db.deleteUserShare("bob@example.com", link);
		assertFalse(db.isListShared(link));
		assertEquals(2, db.getUserList("bob@example.com", link).getStatus());
		db.addNewUserList("bob@example.com", link);
		assertTrue(db.isListShared(link));

		// leaving a list hides it; the purge then removes it and its shares
		db.deleteMyUserShare("TEMP", link);
		// Garage drops out, which leaves the two seeded lists.
		assertEquals(2, db.getAllLists().size());
		assertTrue(db.purgeNotSharedLists() > 0);
		assertNull(db.getMyList(link));
		assertNull(db.getUserList("bob@example.com", link));
		assertEquals(0, db.getNumberOfItems(tools));
		// A second purge finds nothing left to remove.
		assertEquals(0, db.purgeNotSharedLists());
	}

	@Test
	public void aRemovedShareForThisUserPurgesTheListThroughSync() throws JSONException {
		JSONObject otherUser = list(link, "55").put("userLists", new JSONArray().put(userList("bob@example.com", "2")));
		// Status 2 on another user's row leaves the list in place.
		assertEquals(55, db.applyCloudSyncChanges(answer("55", otherUser)));
		assertNotNull(db.getMyList(link));

		JSONObject thisUser = list(link, "55").put("userLists", new JSONArray().put(userList("TEMP", "2")));
		// The same status on this user's own row, TEMP, removes the list and its item.
		assertEquals(55, db.applyCloudSyncChanges(answer("55", thisUser)));
		assertNull(db.getMyList(link));
		assertNull(db.getItem(rake));
	}

	@Test
	public void aGlobalStatusOtherThan55AppliesNothing() throws JSONException {
		String later = "" + (System.currentTimeMillis() + 1000);
		// The answer's own status, 51, is returned unchanged.
		assertEquals(51, db.applyCloudSyncChanges(answer("51", list(link, "55").put("title", "Shed").put("titleLmd", later))));
		assertEquals("Garage", db.getMyList(link).getTitle());
	}

	@Test
	public void theServerWinsOnlyWithANewerTime() throws JSONException {
		MyList before = db.getMyList(link);
		ItemList item = db.getItem(rake);
		// An Lmd equal to the local one is a tie, and a tie keeps the local title and notes; one
		// millisecond more lets the server's values in.
		JSONObject tie = list(link, "55").put("title", "Shed").put("titleLmd", "" + before.getTitleLmd())
				.put("items", new JSONArray().put(new JSONObject().put("itemGuid", item.getItemId())
						.put("notes", "Server notes").put("notesLmd", "" + item.getNotesLmd())));
		assertEquals(55, db.applyCloudSyncChanges(answer("55", tie)));
		assertEquals("Garage", db.getMyList(link).getTitle());
		assertEquals("Hang it up", db.getItem(rake).getNotes());

		JSONObject newer = list(link, "55").put("title", "Shed").put("titleLmd", "" + (before.getTitleLmd() + 1))
				.put("items", new JSONArray().put(new JSONObject().put("itemGuid", item.getItemId())
						.put("notes", "Server notes").put("notesLmd", "" + (item.getNotesLmd() + 1))));
		assertEquals(55, db.applyCloudSyncChanges(answer("55", newer)));
		assertEquals("Shed", db.getMyList(link).getTitle());
		assertEquals("Server notes", db.getItem(rake).getNotes());
	}

	@Test
	public void listStatusesFoldIntoOneStatus() throws JSONException {
		String help = db.getMyListsLinkId("Help");
		// Each call folds the per-list statuses into one: 58 outranks 52, 52 outranks 51, and 51
		// outranks 55, whatever their order in myLists.
		assertEquals(52, db.applyCloudSyncChanges(answer("55", list(link, "51"), list(help, "52"))));
		assertEquals(52, db.applyCloudSyncChanges(answer("55", list(link, "52"), list(help, "51"))));
		assertEquals(51, db.applyCloudSyncChanges(answer("55", list(link, "51"), list(help, "55"))));
		assertEquals(58, db.applyCloudSyncChanges(answer("55", list(link, "52"), list(help, "58"))));
		assertEquals(58, db.applyCloudSyncChanges(answer("55", list(link, "58"), list(help, "52"), list(help, "51"))));
	}

	@Test
	public void aBadNumberRollsThatListBackAndGives57() throws JSONException {
		String help = db.getMyListsLinkId("Help");
		String later = "" + (System.currentTimeMillis() + 1000);
		// The quantity "lots" is not a number, so all of Garage's changes are rolled back, the
		// title included, and 57 is returned; Help, in the same answer, is still applied.
		JSONObject bad = list(link, "55").put("title", "Shed").put("titleLmd", later)
				.put("items", new JSONArray().put(new JSONObject().put("itemGuid", db.getItem(rake).getItemId())
						.put("quantity", "lots").put("quantityLmd", later)));
		JSONObject good = list(help, "55").put("title", "Help and tips").put("titleLmd", later);
		assertEquals(57, db.applyCloudSyncChanges(answer("55", bad, good)));
		assertEquals("Garage", db.getMyList(link).getTitle());
		assertEquals(2f, db.getItem(rake).getQuantity(), 0f);
		assertEquals("Help and tips", db.getMyList(help).getTitle());
	}
}
