/*
 * Runs an RCC message received as a Map, such as the JSON unmarshalled by the folder route, and
 * prepares the reply. RccMessageRunner runs with sync false, so a failure without a callback is
 * rethrown to Camel. Without a callback, the JSON result becomes the out body with no target
 * header. With a callback, processCallback wraps the result as a new message for the callback
 * command and sets CamelFileName or CamelToEndpoint, which Tester checks to decide forwarding.
 */
package fr.bl.gbox.rcc.camel;

import fr.bl.gbox.bean.BBean;
import fr.bl.gbox.bean.io.JsonWriter;
import fr.bl.gbox.command.CommandFactory;
import fr.bl.gbox.rcc.RccMessage;
import fr.bl.gbox.rcc.RccMessageRunner;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* CE PROCESSOR TRAITE UN (RccMessage)
 * recu sous forme de Map (payload + callback optionnel)
 */
public class ProcessorAsync implements Processor {

	private static Logger logger = LoggerFactory.getLogger(ProcessorAsync.class
			.getName());

	private CommandFactory commandFactory;

	public ProcessorAsync setCommandFactory(CommandFactory commandFactory) {
		this.commandFactory = commandFactory;
		return this;
	}

	// //////////////////////////////////////////////////////////////////////
	@Override
	public void process(Exchange exchange) throws Exception {

		Object exBody = exchange.getIn().getBody();
		logger.debug("recpt message : {}", exBody);
		// A null body also fails here, since isInstance returns false for null.
		if (!Map.class.isInstance(exBody)) {
			logger.error("recpt message : {}", exBody);
			throw new Exception("erreur : body n'est pas un Map (\""
					+ (exBody == null ? null : exBody.getClass().getName()) + "\")");
		}

		RccMessage rccMessage = new RccMessage(new BBean((Map<String, Object>) exBody));
		if (logger.isInfoEnabled()) {
			logger.info(
					"recpt message : " + rccMessage.getPayload().getCommand()
							+ " {}, callback {}", rccMessage.getPayload().getParams(),
					rccMessage.getCallback());
		}

		BBean commandReturns = new RccMessageRunner().setCommandFactory(
				commandFactory).setRccMessage(rccMessage).setSync(false)
				.executeMessage();

		if (rccMessage.getCallback() == null) {
			logger.debug("pas de reponse a renvoyer (retour de la commande : {})",
					commandReturns);
			String outMessageBody = JsonWriter.def().toJson(commandReturns);
			exchange.getOut().setBody(outMessageBody);
		} else {
			processCallback(exchange, rccMessage, commandReturns);
		}

	}

	// ////////////////////////////////////////////
	private void processCallback(Exchange exchange, RccMessage rccMessage,
			BBean commandReturns) throws Exception {

		// Context entries are merged into the command result and overwrite same-named keys, so the
		// receiver gets them back as params of the reply command.
		if (rccMessage.getCallback().getContext() != null) {
			commandReturns.putAll(rccMessage.getCallback().getContext());
		}

		RccMessage outMessage = new RccMessage().setPayload(rccMessage.getCallback()
				.getCommand(), commandReturns);
		String outMessageBody = outMessage.toJson();
		exchange.getOut().setBody(outMessageBody);

		// set target
		String uri = rccMessage.getCallback().getUri();
		logger.info("envoi reponse : {} vers [{}]", outMessageBody, uri);
		// For file: URIs the reply becomes a message file in that folder, e.g. "file:C:\in" gives
		// "C:/in/msg-<command>-<uuid>-json.txt", then made absolute. Other URIs are passed
		// unchanged in CamelToEndpoint.
		if (uri.startsWith("file:")) {
			String commandName = outMessage.getPayload().getCommand();
			String fileName = FolderProtocol.buildMsgFileName(commandName + "-"
					+ UUID.randomUUID().toString());
		
			String inboxUrlString = uri.substring("file:".length())
					.replace('\\', '/');
			if (!inboxUrlString.endsWith("/")) {
				inboxUrlString += "/";
			}
			inboxUrlString += fileName;
			File inboxFile = new File(inboxUrlString);
			logger.debug("target = {}", inboxFile.getAbsolutePath());
			exchange.getOut().setHeader("CamelFileName", inboxFile.getAbsolutePath());
		} else {
			exchange.getOut().setHeader("CamelToEndpoint", uri);
		}
	}

	// ////////////////////////////////////////////
	public static class Tester {

		/**
		 * Either header marks a reply to forward; processCallback sets them on the out message,
		 * which the next route step receives as its in message.
		 */
		public boolean isReplyExpected(Exchange exchange) {
			boolean ret = false;
			if (exchange.getIn().getHeader("CamelFileName") != null) {
				ret = true;
			}
			
			if (exchange.getIn().getHeader("CamelToEndpoint") != null) {
				ret = true;
			}

			return ret;
		}
	}

}
