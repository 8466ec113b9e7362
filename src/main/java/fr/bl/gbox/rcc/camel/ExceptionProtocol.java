/*
 * Registers a catch-all onException handler on a RouteBuilder that logs a failure and writes its
 * stack trace into an errors folder. The first processor logs which file or message failed. The
 * second renames the message after the failed file and replaces the body with the printed stack
 * trace, and the exchange is then sent to the folder's file URL. Marking the exception handled
 * stops Camel from propagating it back to the route's consumer.
 */
package fr.bl.gbox.rcc.camel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionProtocol {
	private static Logger logger = LoggerFactory.getLogger(ExceptionProtocol.class
			.getName());

	public ExceptionProtocol buildRoute(RouteBuilder routeBuilder,
			File errorsFolder) throws Exception {

		// File.toURI gives a file: URL, which Camel's file component accepts as an endpoint URI.
		final String errorsFolderUrl = errorsFolder.toURI().toURL()
				.toExternalForm();

		routeBuilder
				.onException(Throwable.class)
				.process(new Processor() {
					public void process(Exchange exchange) throws Exception {
						Throwable exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT,
								Throwable.class);
						// CamelFileName is set only when the failing exchange came from a file
						// consumer, and its absence selects the generic message.
						Object fileName = exchange.getIn().getHeader("CamelFileName");

						String message;
						if (fileName != null) {
							message = "Erreur lors du traitement du fichier [" + fileName
									+ "] dans "
									+ exchange.getIn().getHeader("CamelFileParent") + " ";
						} else {
							message = "Erreur lors du traitement d'un message";
						}
						message += " : " + exception.getClass().getName() + " - "
								+ exception.getMessage();
						logger.error(message);
					}
				}).handled(true)
				// ecriture de la pile d'exception dans le dossier d'erreurs
				.process(new Processor() {
					public void process(Exchange exchange) throws Exception {
						Object fileName = exchange.getIn().getHeader("CamelFileName");

						Throwable exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT,
								Throwable.class);

						// The error file reuses the input name, e.g. msg-x-json.txt becomes
						// msg-x-json.txt.error.txt. When there was no file name, string
						// concatenation gives "null.error.txt".
						exchange.getIn().setHeader("CamelFileName",
								fileName + ".error.txt");

						// printStackTrace writes into an in-memory buffer, whose text in the
						// platform default charset becomes the body written to the errors folder.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						PrintStream printer = new PrintStream(baos);
						exception.printStackTrace(printer);

						exchange.getIn().setBody(baos.toString());
					}
				})
				.to(errorsFolderUrl).handled(true);

		return this;

	}

	public ExceptionProtocol buildRoute_WRONG(RouteBuilder routeBuilder,
			File errorsFolder) throws Exception {

		final String errorsFolderUrl = errorsFolder.toURI().toURL()
				.toExternalForm();

		routeBuilder
				.onException(Throwable.class)
				.process(new Processor() {
					public void process(Exchange exchange) throws Exception {
						Throwable exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT,
								Throwable.class);

						Object fileName = exchange.getIn().getHeader("CamelFileName");

						String message;
						if (fileName != null) {
							message = "Erreur lors du traitement du fichier \"" + fileName
									+ "\" dans "
									+ exchange.getIn().getHeader("CamelFileParent") + " ";
						} else {
							message = "Erreur lors du traitement d'un message";
						}
						message += " : " + exception.getClass().getName() + " - "
								+ exception.getMessage();
						logger.error(message);
					}
				})
				.to(errorsFolderUrl).handled(true).process(new Processor() {
					public void process(Exchange exchange) throws Exception {
						Object fileName = exchange.getIn().getHeader("CamelFileName");

						Throwable exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT,
								Throwable.class);

						exchange.getIn().setHeader("CamelFileName",
								fileName + ".error.txt");

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						PrintStream printer = new PrintStream(baos);
						exception.printStackTrace(printer);

						exchange.getIn().setBody(baos.toString());
					}
				}) 
				.to(errorsFolderUrl)
				.handled(true);
						 

		return this;

	}

}
