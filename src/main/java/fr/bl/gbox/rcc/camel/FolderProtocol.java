/*
 * Connects RCC messages to hot folders. buildRoute polls a source folder for message files, parses
 * each as JSON, runs it through ProcessorAsync and forwards only results that carry a reply
 * target. buildSendRoute takes JSON from any endpoint and drops it as a file named so that such a
 * polling route picks it up. buildMsgFileName is the shared naming rule.
 */
package fr.bl.gbox.rcc.camel;

import fr.bl.gbox.bean.BBean;
import fr.bl.gbox.bean.io.JsonReader;
import fr.bl.gbox.command.CommandFactory;
import fr.bl.gbox.rcc.RccMessage;

import java.io.File;
import java.util.UUID;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.language.bean.BeanLanguage;
import org.apache.camel.model.dataformat.JsonLibrary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderProtocol {

	private static Logger logger = LoggerFactory.getLogger(FolderProtocol.class
			.getName());

	private CommandFactory commandFactory;

	public FolderProtocol setCommandFactory(CommandFactory commandFactory) {
		this.commandFactory = commandFactory;
		return this;
	}

	public FolderProtocol buildRoute(RouteBuilder routeBuilder, File sourceFolder)
			throws Exception {

		// A null folder means not configured and leaves the RouteBuilder unchanged.
		if (sourceFolder == null) {
			logger.warn("aucune route de type 'RccFolder' n'est configuree");
			return this;
		}

		final String sourceFolderUrl = sourceFolder.toURI().toURL()
				.toExternalForm();
		logger.info("ouverture d'une route depuis [{}]", sourceFolderUrl);

		// include is a regular expression on file names, so only names built by buildMsgFileName
		// are consumed. The filter then drops exchanges without CamelFileName or CamelToEndpoint,
		// which happens when the message had no callback.
		routeBuilder
				.from(sourceFolderUrl + "?" + "include=" + K.prefix + ".*"
						+ K.suffix)
				// hotfolder
				.convertBodyTo(String.class)
				.unmarshal()
				.json(JsonLibrary.Jackson)
				.process(new ProcessorAsync().setCommandFactory(commandFactory))
				.filter()
				.expression(
						BeanLanguage.bean(ProcessorAsync.Tester.class, "isReplyExpected"))
				.process(new Processor() {
					public void process(Exchange exchange) throws Exception {
						logger.debug("forwarding to {}", exchange.getIn().getHeader(
								"CamelFileName"));
					}
				}).to("file:///");
		return this;

	}

	public FolderProtocol buildSendRoute(RouteBuilder routeBuilder,
			String endpoint, File targetFolder) throws Exception {
		final String targetFolderUrl = targetFolder.toURI().toURL()
				.toExternalForm();
		logger.info("ouverture d'une route depuis [{}] vers [{}]", endpoint,
				targetFolderUrl);

		routeBuilder.from(endpoint).process(new Processor() {
			public void process(Exchange exchange) throws Exception {

				// Parsing into an RccMessage checks that a payload exists and supplies the command
				// for the file name; the original body text is what gets written.
				BBean bbody = new JsonReader().readBean(exchange.getIn()
						.getBody().toString());
				RccMessage rccMessage = new RccMessage(bbody);

				String commandName = rccMessage.getPayload().getCommand();
				String fileName = buildMsgFileName(commandName + "-"
						+ UUID.randomUUID().toString());
				if (logger.isInfoEnabled()) {
					logger.info(
							"envoi message : " + rccMessage.getPayload().getCommand()
									+ " {}, callback {}", rccMessage.getPayload()
									.getParams(), rccMessage.getCallback());
				}
				logger.debug("envoi message : {} sur {}", exchange.getIn()
						.getBody(), fileName);
				exchange.getIn().setHeader("CamelFileName", fileName);

			}
		}).to(targetFolderUrl);
		return this;

	}

	/**
	 * Example: "cmd.echo-<uuid>" becomes "msg-cmd.echo-<uuid>-json.txt", matching buildRoute's
	 * include pattern.
	 */
	static String buildMsgFileName(String fileName) {
		return K.prefix + fileName + K.suffix;
	}

	static interface K {
		String prefix = "msg-";
		String suffix = "-json.txt";
	}
}
