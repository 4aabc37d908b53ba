/*
 * Unit tests for the event rules, run without starting a viewer. They cover how EventsHandler
 * routes event names to registered playlist items through an IPlaylistPresenter, and how the Sony,
 * Seemetrix and TruMedia parsers and audience providers turn a camera's answer into event names.
 * They also check how Audience matches an AudienceStatus. Every XML or JSON answer reaches its
 * parser as a byte stream through stream. Sony answers are built by inference as a FlatBuffer,
 * base64-encoded inside JSON.
 */
package com.evbetia.player.app.event;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.audience.AudienceStatus;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.camera.seemetrix.SeemetrixAudienceProvider;
import com.evbetia.player.app.event.camera.seemetrix.SeemetrixParser;
import com.evbetia.player.app.event.camera.sony.SonyAudienceProvider;
import com.evbetia.player.app.event.camera.sony.SonyParser;
import com.evbetia.player.app.event.camera.trumedia.TruMediaAudienceProvider;
import com.evbetia.player.app.event.camera.trumedia.TruMediaParser;
import com.evbetia.player.model.item.Audience;
import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.ui.IPlaylistPresenter;
import com.google.flatbuffers.FlatBufferBuilder;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;

/**
 * Which item an event plays, and which events each camera's answer gives.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    /**
     * Stops the global Koin context and clears the AppContext instance, so nothing one test starts
     * carries into the next.
     */
    @After
    public void endApp() {
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    @Test
    public void eventsTakeTurnsAmongTheirItemsAndAKeyPicksOne() {
        List<PlaylistItemTrigger> played = new ArrayList<>();
        List<Object> reported = new ArrayList<>();
        EventsHandler handler = new EventsHandler();
        // With no presenter and no registered items, an event is reported as not handled.
        assertFalse(handler.onEvent(singletonList("SALE")));
        // The presenter records each trigger in played and its ignoreQueue flag in reported, and
        // reportEvent adds the event name to reported, so reported keeps flags and names in call
        // order.
        handler.setPlaylistPresenter(new IPlaylistPresenter() {
            public void onEvent(PlaylistItemTrigger trigger, boolean ignoreQueue) { played.add(trigger); reported.add(ignoreQueue); }
            public void reportEvent(String name, long duration) { reported.add(name); }
        });
        for (String key : asList("a", "b", "c")) {
            PhotoItem item = new PhotoItem();
            item.setCreativeKey(key);
            // Item a answers only SALE, b answers SALE and RFID:RST, and c answers nothing, so
            // SALE has two candidates and RFID:RST has one.
            item.eventTypesList = key.equals("c") ? asList() : key.equals("a") ? asList("SALE") : asList("SALE", "RFID:RST");
            handler.registerPlaylistItem(item);
        }
        String order = "";
        // Each SALE plays the next of its items in turn, and onTrigger hands the played trigger
        // back; with two candidates the turns go a, b and then wrap to a, giving "aba".
        for (int n = 0; n < 3; n++) {
            assertTrue(handler.onEvent(singletonList("SALE")));
            order += played.get(n).getPlaylistItem().getCreativeKey();
            handler.onTrigger(played.get(n));
        }
        assertEquals("aba", order);
        // A creative key picks that item for any of the listed names that it answers, here SALE,
        // and the trigger is marked forced.
        assertTrue(handler.onEvent(asList("OTHER", "SALE"), "b"));
        assertEquals("b", played.get(3).getPlaylistItem().getCreativeKey());
        assertTrue(played.get(3).isForced());
        // c answers no event, so asking SALE to play it finds nothing.
        assertFalse(handler.onEvent(singletonList("SALE"), "c"));
        assertFalse(handler.onEvent(singletonList("NONE")));
        assertTrue(handler.onEvent(singletonList("RFID:RST")));
        // The three turns and the forced play were passed with ignoreQueue false, while RFID:RST
        // was first reported by name and then played with ignoreQueue true.
        assertEquals(asList(false, false, false, false, "RFID:RST", true), reported);
    }

    @Test
    public void aPersonSeenFromBehindKeepsTheOthersInTheAnswer() throws Exception {
        // The person with no face does not stop the other person's code 2 from giving
        // sony-adult-female.
        assertEquals(singletonList("sony-adult-female"), new SonyAudienceProvider().generateEvents(new SonyParser().parse(stream(inference(2, -1)))));
    }

    @Test
    public void camerasAnswersBecomeTheLargestGroupsEvents() throws Exception {
        // Both groups are tied at two, so both events come back, young female first.
        assertEquals(asList("sx-young-female", "sx-adult-male"), new SeemetrixAudienceProvider().generateEvents(new SeemetrixParser().parse(
                stream("<result><presence><detailed><males><adults>2</adults></males><females><youngs>2</youngs></females></detailed></presence></result>"))));
        // The event comes from the two seniors under Viewers, not from the single adult male under
        // Presence.
        assertEquals(singletonList("tm-senior-female"), new TruMediaAudienceProvider().generateEvents(new TruMediaParser().parse(
                stream("<PROM><Ad><Presence><General><Detailed><Males><Adults>1</Adults></Males></Detailed></General></Presence><Viewers>"
                        + "<General><Detailed><Females><Seniors>2</Seniors></Females></Detailed></General></Viewers></Ad></PROM>"))));
        assertFalse(new TruMediaParser().parse(stream("<PROM/>")).hasAudience());
        SonyAudienceProvider sony = new SonyAudienceProvider();
        // Codes 1, 2 and 1 make a mixed group, while 2, 2 and 0 still make a female group.
        assertEquals(singletonList("sony-adult-mixed-group"), sony.generateEvents(new SonyParser().parse(stream(inference(1, 2, 1)))));
        assertEquals(singletonList("sony-adult-female-group"), sony.generateEvents(new SonyParser().parse(stream(inference(2, 2, 0)))));
        // Both an empty inference list and text that is not JSON parse to no audience rather than
        // failing.
        assertFalse(new SonyParser().parse(stream("{\"Inferences\": []}")).hasAudience());
        assertFalse(new SonyParser().parse(stream("not json")).hasAudience());
    }

    // an AITRIOS inference whose "O" is a PersonAnalysisTop with persons of these gender codes; -1 is a person seen
    // from behind, with no face
    private static String inference(int... genders) {
        FlatBufferBuilder b = new FlatBufferBuilder();
        int[] persons = new int[genders.length];
        for (int i = 0; i < genders.length; i++) {
            // Tables are written inner first, because a FlatBuffer table can only point at offsets
            // already written: gender byte, attribute, face, box, body and then person.
            b.startTable(1); b.addByte(0, (byte) genders[i], 0); int gender = b.endTable();
            b.startTable(1); b.addOffset(0, gender, 0); int attribute = b.endTable();
            b.startTable(1); b.addOffset(0, attribute, 0); int face = b.endTable();
            b.startTable(4); b.addInt(2, 50, 0); int box = b.endTable();
            b.startTable(2); b.addOffset(0, box, 0); int body = b.endTable();
            // The face field is added only for codes of zero or more, so -1 leaves a person with a
            // body and no face.
            b.startTable(2); b.addOffset(0, body, 0); if (genders[i] >= 0) b.addOffset(1, face, 0); persons[i] = b.endTable();
        }
        int list = b.createVectorOfTables(persons);
        b.startTable(1); b.addOffset(0, list, 0); int perception = b.endTable();
        // The root table points at the perception table, which points at the vector of persons;
        // finish marks the root.
        b.startTable(1); b.addOffset(0, perception, 0); b.finish(b.endTable());
        // The finished bytes go base64-encoded into field "O" of the only inference.
        return "{\"Inferences\": [{\"O\": \"" + Base64.getEncoder().encodeToString(b.sizedByteArray()) + "\"}]}";
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    public void anItemForViewersOfUnknownGenderMatchesThem() {
        Audience audience = new Audience();
        audience.genders = singletonList("U");
        audience.ageGroups = singletonList("adult");
        AudienceStatus status = new AudienceStatus();
        // Two viewers of unknown gender and two adults, so an item for gender U and age group
        // adult matches.
        status.presenceUnknown = 2;
        status.presenceAdults = 2;
        status.lastUpdated = System.currentTimeMillis();
        assertTrue(audience.isMatches(status));
    }
}
