/*
 * Plain JUnit tests, without the Android runner, that pin the parsing rules of the sign-in
 * replies. Each feeds literal JSON or link text to a static helper of PlayTalkAuth or
 * PlayTalkLauncherAuth and checks the exact result.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import org.junit.Test;

/** Parsing rules of the sign-in replies. */
public class AuthRulesTest {
    /**
     * Throws if the text is not a JSON object, which fails the test rather than hiding a bad
     * fixture.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void feedItemsComeFromItemsOrMergedEventsAndNotifications() {
        // The bare number 3 in items is dropped, giving 2 entries; the notification's name,
        // description and createdAt land in title, body and date, and the "news" entry is expected
        // back with type "event".
        List<PlayTalkAuth.FeedItem> items = PlayTalkAuth.normalizeFeedItems(json(
                "{\"data\":{\"items\":[{\"type\":\"notification\",\"name\":\"N\",\"description\":\"D\","
                        + "\"createdAt\":\"2026\"},{\"type\":\"news\",\"title\":\"T\"},3]}}"));
        assertEquals(2, items.size());
        assertEquals("notification", items.get(0).type);
        assertEquals("N", items.get(0).title);
        assertEquals("D", items.get(0).body);
        assertEquals("2026", items.get(0).date);
        assertEquals("event", items.get(1).type);

        // An events array alone, with no items, still yields feed entries.
        List<PlayTalkAuth.FeedItem> merged = PlayTalkAuth.normalizeFeedItems(json(
                "{\"data\":{\"events\":[{\"title\":\"E\"}]}}"));
        assertEquals("E", merged.get(0).title);
        // data as a bare array is read as the item list; an empty data object and a null reply
        // both give an empty list, never null.
        assertEquals(1, PlayTalkAuth.normalizeFeedItems(json("{\"data\":[{\"title\":\"A\"}]}")).size());
        assertTrue(PlayTalkAuth.normalizeFeedItems(json("{\"data\":{}}")).isEmpty());
        assertTrue(PlayTalkAuth.normalizeFeedItems(null).isEmpty());
    }

    @Test
    public void userIsDataItselfNestedUserOrTopLevelUser() {
        // A data object with an id is the user itself even when it also nests user; with a token
        // but no id, the nested user wins; a top-level user is the last fallback, and none of
        // these gives null.
        assertEquals("1", PlayTalkAuth.extractUser(json("{\"data\":{\"id\":1,\"user\":{\"id\":2}}}"))
                .get("id").getAsString());
        assertEquals("2", PlayTalkAuth.extractUser(json("{\"data\":{\"token\":\"t\",\"user\":{\"id\":2}}}"))
                .get("id").getAsString());
        assertEquals("3", PlayTalkAuth.extractUser(json("{\"user\":{\"id\":3}}")).get("id").getAsString());
        assertNull(PlayTalkAuth.extractUser(json("{\"message\":\"x\"}")));
    }

    @Test
    public void minecraftNameDropsSeparatorsAndFallsBackToUserId() {
        // Spaces are removed, a 20-character name is cut to its first 16, a name of only slashes
        // falls back to "P" plus the id, and a negative id is clamped to 0, giving "P0".
        assertEquals("JohnDoe", PlayTalkAuth.minecraftUsername(" John Doe ", 1));
        assertEquals("abcdefghijklmnop", PlayTalkAuth.minecraftUsername("abcdefghijklmnopqrst", 1));
        assertEquals("P42", PlayTalkAuth.minecraftUsername("/\\", 42));
        assertEquals("P0", PlayTalkAuth.minecraftUsername(null, -5));
    }

    @Test
    public void launcherCodeIsTheFirstCodeParameter() {
        // The code comes back still URL-encoded ("a%2Bb", not "a+b"), is found inside JSON text
        // and after other parameters, the first of two code values wins, and a link without one
        // gives null.
        assertEquals("a%2Bb", PlayTalkLauncherAuth.parseCodeFromDeepLink("playtalk://auth?code=a%2Bb&x=1"));
        assertEquals("c", PlayTalkLauncherAuth.parseCodeFromDeepLink("{\"u\":\"p?state=1&code=c&code=d\"}"));
        assertEquals("c", PlayTalkLauncherAuth.parseCodeFromDeepLink("{\"deep_link\":\"playtalk://auth?code=c\"}"));
        assertNull(PlayTalkLauncherAuth.parseCodeFromDeepLink("playtalk://auth"));
    }
}
