/*
 * Runs the server end to end on temporary folders and a free local port, starting one context
 * before all tests and stopping it after them. Messages are dropped into the inbox as files, and
 * each test waits for its output by polling a folder. HTTP GETs go to the server URL. One test
 * adds a send route at run time and checks that the message is written to an outbox.
 */
package fr.bl.gbox.rcc.camel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fr.bl.gbox.bean.BBean;
import fr.bl.gbox.bean.io.JsonReader;
import fr.bl.gbox.rcc.RccMessage;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.seda.SedaEndpoint;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* jobs 3 a 8, par le demarrage du programme (RccServer.start) */
public class RccServerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File inbox, errors;
	private static String url;
	private static CamelContext context;

	@BeforeClass
	public static void start() throws Exception {
		inbox = tmp.newFolder("inbox");
		errors = tmp.newFolder("errors");
		// Port 0 makes the system pick a free port, which is read and then released so the server
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			url = "http://localhost:" + socket.getLocalPort() + "/rcc";
		}
		context = RccServer.start(inbox, errors, url);
	}

	@AfterClass
	public static void stop() throws Exception {
		context.stop();
	}

	private static void drop(String name, String content) throws Exception {
		// The content is written under a .part name and then renamed atomically, so the final name
		// appears only once the file is complete.
		File part = new File(inbox, name + ".part");
		Files.write(part.toPath(), content.getBytes(StandardCharsets.UTF_8));
		Files.move(part.toPath(), new File(inbox, name).toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	private static String waitFor(File folder, String prefix, String suffix) throws Exception {
		// Polls up to 200 times with 50 ms pauses, about 10 seconds in all, and returns the
		// content of the first matching file; listFiles gives null if the folder cannot be listed.
		for (int i = 0; i < 200; i++) {
			File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix));
			if (files != null && files.length > 0) {
				return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("aucun fichier " + prefix + "*" + suffix + " dans " + folder);
	}

	@Test
	public void droppedFileRepliesInCallbackFolder() throws Exception {
		File replies = tmp.newFolder("replies");
		drop("msg-1-json.txt", new RccMessage().setPayload("cmd.echo", new BBean().set("a", 1))
				.setCallback("cmd.reply", "file:" + replies, new BBean().set("ctx", "c1")).toJson());

		// The reply file name starts with msg-, then the callback command and a dash, and ends
		// with -json.txt.
		RccMessage reply = new RccMessage(new JsonReader().readBean(
				waitFor(replies, "msg-cmd.reply-", "-json.txt")));
		// The reply params join the echoed params with the callback context: a=1, then ctx=c1.
		assertEquals(new BBean().set("a", 1).set("ctx", "c1"), reply.getPayload().getParams());
	}

	@Test
	public void failingFilesGoToErrorsFolder() throws Exception {
		drop("msg-bad-json.txt", "pas du json");
		// An unparsable file produces a file named after it plus .error.txt in the errors folder,
		// and that file contains the parse exception's name.
		assertTrue(waitFor(errors, "msg-bad-json.txt.error.txt", "").contains("JsonParseException"));

		drop("msg-unknown-json.txt", new RccMessage().setPayload("cmd.unknown", new BBean()).toJson());
		// Valid JSON with an unknown command also ends up there, carrying the message about
		// building the command.
		assertTrue(waitFor(errors, "msg-unknown-json.txt.error.txt", "").contains(
				"impossible de construire une commande"));
	}

	@Test
	public void httpGetAnswersJson() throws Exception {
		HttpClient client = new HttpClient();
		GetMethod get = Sender.def().buildGetMethod(new RccMessage().setPayload("cmd.echo",
				new BBean().set("a", 1).set("b", "x")), url);
		assertEquals(200, client.executeMethod(get));
		// Through the GET, the integer 1 comes back as the string "1".
		assertEquals(new BBean().set("a", "1").set("b", "x"),
				new JsonReader().readBean(get.getResponseBodyAsString()));

		get = Sender.def().buildGetMethod(new RccMessage().setPayload("cmd.unknown", new BBean()), url);
		client.executeMethod(get);
		// An unknown command still gets a JSON body with the error entry; the status code is not
		// checked here.
		assertNotNull(new JsonReader().readBean(get.getResponseBodyAsString()).get(
				RccMessage.K.rccExtraParams.error, BBean.class));
	}

	@Test
	public void sentMessageIsWrittenInTargetFolder() throws Exception {
		final File outbox = tmp.newFolder("outbox");
		// The route is added to the already running context and writes what arrives on seda:send
		// into outbox.
		context.addRoutes(new RouteBuilder() {
			public void configure() throws Exception {
				new FolderProtocol().buildSendRoute(this, "seda:send", outbox);
			}
		});
		Sender.def().send(context, "seda:send",
				new RccMessage().setPayload("cmd.echo", new BBean().set("a", 1)));
		// Once send has returned, the seda endpoint has no producer left.
		assertTrue(((SedaEndpoint) context.getEndpoint("seda:send")).getProducers().isEmpty());

		RccMessage sent = new RccMessage(new JsonReader().readBean(
				waitFor(outbox, "msg-cmd.echo-", "-json.txt")));
		// The file written to the outbox parses back into the same command and params.
		assertEquals("cmd.echo", sent.getPayload().getCommand());
		assertEquals(new BBean().set("a", 1), sent.getPayload().getParams());
	}
}
