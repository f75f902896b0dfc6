/*
 * Checks the JSON model of server resources. Each create factory reads a stream at a given
 * RestApiVersion and returns the class for that version, and toJson writes the object back out.
 * Either the factory or validate throws ResourceJsonException when fields are missing or the JSON
 * is malformed. A final test builds its own Gson with PolymorphicTypeAdapterFactory on a small
 * annotated hierarchy to check null fields and subtype round trips.
 */
package com.quanoren.aw.appserver.shared.resource;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quanoren.aw.commons.RestApiVersion;
import com.quanoren.aw.commons.resource.ResourceJsonException;
import com.quanoren.typeadapter.PolymorphicBase;
import com.quanoren.typeadapter.PolymorphicTypeAdapterFactory;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ResourceJsonTest {
    /**
     * A FILE entry with every field the newer classes read. Tests make variants by string
     * replacement, so substrings such as PRIVATE and the create and pruned pair must stay written
     * exactly as here.
     */
    private static final String FILE = "{\"type\":\"FILE\",\"name\":\"a.txt\",\"version\":\"7\",\"changeTime\":1000,"
            + "\"size\":3,\"hash\":\"ab\",\"conflict\":false,\"create\":false,\"pruned\":false,"
            + "\"directoryType\":\"DIRECTORY\",\"shareLevel\":\"PRIVATE\",\"access\":\"COLLABORATOR\","
            + "\"uniqueId\":\"u1\",\"parentUniqueId\":\"u0\"}";

    private static InputStream stream(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void entryReadsAtItsVersionAndWritesBack() throws Exception {
        // At VERSION_443 the factory picks EntryV440.
        Entry entry = Entry.create(RestApiVersion.VERSION_443, stream(FILE));
        assertTrue(entry instanceof Entry.EntryV440);
        assertEquals("a.txt", entry.getName());
        assertEquals(Long.valueOf(3), entry.getSize());
        assertEquals("7", entry.getVersion());
        assertEquals("u1", entry.getUniqueId());
        assertEquals(Entry.Access.COLLABORATOR, entry.getAccess());

        // Reading back what toJson wrote gives an equal entry, so none of the fields checked above
        // is lost in writing.
        Entry again = Entry.create(RestApiVersion.VERSION_443, stream(entry.toJson()));
        assertEquals(entry, again);

        // At VERSION_200 the same JSON becomes EntryV200, which has no uniqueId even though the
        // JSON holds one.
        Entry old = Entry.create(RestApiVersion.VERSION_200, stream(FILE));
        assertTrue(old instanceof Entry.EntryV200);
        assertNull(old.getUniqueId());
    }

    @Test
    public void listingReadsItsAbstractEntriesAsTheVersionsClass() throws Exception {
        String json = "{\"version\":\"3\",\"entries\":[" + FILE + "],\"pageToken\":\"100\","
                + "\"directory\":{\"type\":\"DIRECTORY\",\"name\":\"docs\",\"version\":\"2\",\"changeTime\":5,"
                + "\"conflict\":false,\"create\":false,\"pruned\":false,\"access\":\"VIEWER\"}}";
        Listing listing = Listing.create(RestApiVersion.VERSION_443, stream(json));

        // The listing itself is Listing.V200 even at VERSION_443, while its abstract Entry
        // elements are still built as the class for the requested version.
        assertTrue(listing instanceof Listing.V200);
        assertEquals("100", listing.getPageToken());
        assertEquals(Entry.Access.VIEWER, listing.getDirectory().getAccess());
        assertEquals(1, listing.getEntries().size());
        assertTrue(listing.getEntries().get(0) instanceof Entry.EntryV440);
        assertEquals("a.txt", listing.getEntries().get(0).getName());

        Listing again = Listing.create(RestApiVersion.VERSION_443, stream(listing.toJson()));
        // After the round trip only the entries are compared.
        assertEquals(listing.getEntries(), again.getEntries());
    }

    @Test(expected = ResourceJsonException.class)
    public void listingWithoutEntriesIsRefused() throws Exception {
        // A listing without an entries array is refused, not read as empty.
        Listing.create(RestApiVersion.VERSION_443, stream("{\"version\":\"3\"}"));
    }

    @Test(expected = ResourceJsonException.class)
    public void malformedJsonIsRefused() throws Exception {
        // Truncated JSON with an unknown type surfaces as ResourceJsonException rather than as a
        // raw parser error.
        Listing.create(RestApiVersion.VERSION_443, stream("{\"entries\":[{\"type\":\"NOPE\""));
    }

    @Test
    public void authTokenReadsItsWireNames() throws Exception {
        // AuthToken takes no version and maps wire names such as access_token and expires_in to
        // its getters, and toJson writes the same names back.
        AuthToken token = AuthToken.create(stream("{\"access_token\":\"t1\",\"token_type\":\"bearer\","
                + "\"expires_in\":60,\"userId\":\"7\",\"clientId\":\"c9\"}"));
        assertEquals("t1", token.getAccessToken());
        assertEquals(60, token.getExpiresIn());
        assertEquals("7", token.getUserId());
        assertEquals("c9", token.getClientId());
        assertTrue(token.toJson().contains("\"access_token\":\"t1\""));
    }

    @Test
    public void entriesThatDifferInShareLevelAreNotEqual() throws Exception {
        // Only shareLevel differs between the two entries, so equals must take it into account.
        Entry shared = Entry.create(RestApiVersion.VERSION_443, stream(FILE.replace("PRIVATE", "SHARED")));
        assertNotEquals(Entry.create(RestApiVersion.VERSION_443, stream(FILE)), shared);
    }

    @Test
    public void validateRefusesMissingFlagsAndCounts() throws Exception {
        // Without both flags the entry still parses, and only validate refuses it, so reading and
        // checking are separate steps.
        Entry noFlags = Entry.create(RestApiVersion.VERSION_443, stream(FILE.replace("\"create\":false,\"pruned\":false,", "")));
        try {
            noFlags.validate();
            fail("an entry without create and pruned passed");
        } catch (ResourceJsonException expected) {
        }
        try {
            // FileSystem is checked inside create, so a missing directoryCount fails there without
            // any call to validate.
            FileSystem.create(RestApiVersion.VERSION_443, stream("{\"fileSystemId\":1,\"ownerId\":7,"
                    + "\"sumFileSize\":10,\"sumFileCount\":2,\"path\":\"/\"}"));
            fail("a file system without directoryCount passed");
        } catch (ResourceJsonException expected) {
        }
    }

    @Test
    public void createdResourcesKeepWhatTheyAreGiven() throws Exception {
        assertEquals(Long.valueOf(5), EntryVersion.create(RestApiVersion.VERSION_100, 5L, 9L).getVersionId());

        ShareLinkRequest withCode = ShareLinkRequest.createWithAccessCodeSetting(RestApiVersion.VERSION_443,
                7, false, "/docs/a.txt", true, ShareLinkRequest.PermissionType.READ_ONLY);
        ShareLinkRequest noCode = ShareLinkRequest.createWithNoAccessCodeSetting(RestApiVersion.VERSION_443,
                7, false, "/docs/a.txt", ShareLinkRequest.PermissionType.READ_ONLY);
        assertNull(withCode.getUniqueId());
        assertNull(noCode.getUniqueId());
        // A request written to JSON and read back through a Reader equals the one that was built.
        assertEquals(ShareLinkRequest.create(RestApiVersion.VERSION_443,
                new InputStreamReader(stream(withCode.toJson()), StandardCharsets.UTF_8)), withCode);
    }

    @Test
    public void authenticationStringLeavesOutThePasswordAndToken() throws Exception {
        // toString includes the user name it was given but neither the password nor the token
        // argument.
        String text = Authentication.create(RestApiVersion.VERSION_443, "alice", "wonderland", "u1",
                "urn:hds:oauth:negotiate-client", "phone", "Android", "1.0", "c9", "saml-t0k3n", "p1").toString();
        assertTrue(text.contains("alice"));
        assertFalse(text.contains("wonderland"));
        assertFalse(text.contains("saml-t0k3n"));
    }

    /**
     * The annotation names Circle as the only subtype the factory writes and reads for Shape.
     */
    @PolymorphicBase(subtypes = Circle.class)
    abstract static class Shape {
    }

    static class Circle extends Shape {
        int radius = 2;
    }

    static class Drawing {
        Shape shape;
    }

    @Test
    public void polymorphicFieldMayBeNull() {
        Gson gson = new GsonBuilder().registerTypeAdapterFactory(new PolymorphicTypeAdapterFactory()).create();
        // A null shape is left out of the output entirely, and an explicit null reads back as null
        // instead of failing on the missing type.
        assertEquals("{}", gson.toJson(new Drawing()));
        assertNull(gson.fromJson("{\"shape\":null}", Drawing.class).shape);

        Drawing drawing = new Drawing();
        drawing.shape = new Circle();
        // A Circle held in a Shape field comes back as a Circle, so the written JSON must carry
        // enough to pick the subtype.
        assertTrue(gson.fromJson(gson.toJson(drawing), Drawing.class).shape instanceof Circle);
    }
}
