/*
 * Checks that an RccMessage survives toJson and a JsonReader parse with its payload and callback
 * intact. It also checks that building one from a bean throws IllegalArgumentException when the
 * payload has no command, or when a callback lacks its command or its uri.
 */
package fr.bl.gbox.rcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import fr.bl.gbox.bean.BBean;
import fr.bl.gbox.bean.io.JsonReader;

import org.junit.Test;

public class RccMessageTest {

	@Test
	public void jsonRoundTrip() throws Exception {
		RccMessage message = new RccMessage().setPayload("cmd.echo",
				new BBean().set("a", 1).set("b", "x")).setCallback("cmd.reply",
				"file:/tmp/replies", new BBean().set("ctx", "c1"));

		// The message makes a full trip through JSON text, so the integer 1 and the nested context
		// must come back equal.
		RccMessage back = new RccMessage(new JsonReader().readBean(message.toJson()));

		assertEquals("cmd.echo", back.getPayload().getCommand());
		assertEquals(new BBean().set("a", 1).set("b", "x"), back.getPayload().getParams());
		// No stack request was set on the message, so none is read back.
		assertFalse(back.getPayload().isExceptionStackRequested());
		assertEquals("cmd.reply", back.getCallback().getCommand());
		assertEquals("file:/tmp/replies", back.getCallback().getUri());
		assertEquals(new BBean().set("ctx", "c1"), back.getCallback().getContext());
	}

	@Test
	public void incompleteMessagesAreRefused() {
		// The four cases are: no payload, a payload without a command, a callback without a uri
		// and a callback without a command.
		String[] refused = { "{}", "{\"payload\":{\"params\":{}}}",
				"{\"payload\":{\"command\":\"cmd.echo\"},\"callback\":{\"command\":\"cmd.reply\"}}",
				"{\"payload\":{\"command\":\"cmd.echo\"},\"callback\":{\"uri\":\"file:/tmp\"}}" };
		for (String json : refused) {
			assertThrows(json, IllegalArgumentException.class,
					() -> new RccMessage(new JsonReader().readBean(json)));
		}
	}
}
