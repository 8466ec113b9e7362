/*
 * Checks RccMessageRunner with the server's echo-only factory. A known command returns its result.
 * An unknown command gives an error bean, whose exception part holds a stack trace and cause only
 * when the message asks for them. In asynchronous mode the failure is returned only if the message
 * has a callback; otherwise it is thrown.
 */
package fr.bl.gbox.rcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import fr.bl.gbox.bean.BBean;
import fr.bl.gbox.bean.io.JsonWriter;
import fr.bl.gbox.rcc.camel.RccServer;

import org.junit.Test;

public class RccMessageRunnerTest {

	private static RccMessageRunner runner(RccMessage message) {
		return new RccMessageRunner().setCommandFactory(RccServer.commandFactory)
				.setRccMessage(message);
	}

	/**
	 * Reads the exception bean nested inside the error bean; each get turns a nested map into a
	 * BBean.
	 */
	private static BBean exceptionOf(BBean ret) {
		return ret.get(RccMessage.K.rccExtraParams.error, BBean.class).get(
				RccMessage.K.rccExtraParams.error_.exception, BBean.class);
	}

	@Test
	public void returnsTheCommandResult() throws Exception {
		RccMessage message = new RccMessage().setPayload("cmd.echo", new BBean().set("a", 1));
		// Echo returns its params, so the result equals a new bean holding the same single entry.
		assertEquals(new BBean().set("a", 1), runner(message).executeMessage());
	}

	@Test
	public void syncFailureReturnsRccErrorWithStackOnDemand() throws Exception {
		RccMessage message = new RccMessage().setPayload("cmd.unknown", new BBean());
		BBean ret = runner(message).executeMessage();
		String text = ret.get(RccMessage.K.rccExtraParams.error, BBean.class).get(
				RccMessage.K.rccExtraParams.error_.message, String.class);
		assertTrue(text, text.startsWith("impossible de construire une commande"));
		assertEquals("java.lang.Exception", exceptionOf(ret).get("class"));
		// Without setPayloadExceptionFullRequired, the exception is described by its class with no
		// stack trace.
		assertFalse(exceptionOf(ret).containsKey("stackTrace"));

		ret = runner(message.setPayloadExceptionFullRequired()).executeMessage();
		assertTrue(exceptionOf(ret).containsKey("cause"));
		assertTrue(exceptionOf(ret).get("stackTrace") instanceof StackTraceElement[]);
		// The raw StackTraceElement array must still serialize as a JSON array of objects.
		assertTrue(JsonWriter.def().toJson(ret).contains("\"stackTrace\":[{"));
	}

	@Test
	public void asyncFailureReturnsRccErrorWithCallbackElseThrows() throws Exception {
		RccMessage message = new RccMessage().setPayload("cmd.unknown", new BBean());
		// An asynchronous run with no callback throws the failure instead of returning it.
		assertThrows(Exception.class, () -> runner(message).setSync(false).executeMessage());

		message.setCallback("cmd.reply", "file:/tmp", null);
		BBean ret = runner(message).setSync(false).executeMessage();
		assertEquals("java.lang.Exception", exceptionOf(ret).get("class"));
	}
}
