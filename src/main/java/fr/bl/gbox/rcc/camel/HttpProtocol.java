/*
 * Exposes a Jetty HTTP endpoint at the given URL whose requests ProcessorSyncHttpGet runs
 * synchronously, reading the command and params from the request; a null URL skips the route with
 * a warning.
 */
package fr.bl.gbox.rcc.camel;

import fr.bl.gbox.command.CommandFactory;

import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * GET url?command=cmd&param=toto&param=tata
 */
public class HttpProtocol {
	private static Logger logger = LoggerFactory.getLogger(HttpProtocol.class
			.getName());

	private CommandFactory commandFactory;

	public HttpProtocol setCommandFactory(CommandFactory commandFactory) {
		this.commandFactory = commandFactory;
		return this;
	}

	public void buildRoute(RouteBuilder routeBuilder, String url) {
		if (url == null) {
			logger.warn("aucune route de type 'http direct' n'est configuree");
			return;
		}

		logger.info("ouverture d'une route depuis {} ", url);

		routeBuilder.from("jetty:" + url).process(
				new ProcessorSyncHttpGet().setCommandFactory(commandFactory));

	}

}
