/*
 * Builds an RCC message from an HTTP request's headers, where Camel's HTTP consumer also places
 * query parameters. It runs the message synchronously and returns the result, or an rcc_error
 * bean, as the JSON response body.
 */
package fr.bl.gbox.rcc.camel;

import fr.bl.gbox.bean.BBean;
import fr.bl.gbox.bean.io.JsonWriter;
import fr.bl.gbox.command.CommandFactory;
import fr.bl.gbox.rcc.RccMessage;
import fr.bl.gbox.rcc.RccMessageRunner;

import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessorSyncHttpGet implements Processor {

	private static Logger logger = LoggerFactory.getLogger(ProcessorSyncHttpGet.class
			.getName());

	private CommandFactory commandFactory;

	public ProcessorSyncHttpGet setCommandFactory(CommandFactory commandFactory) {
		this.commandFactory = commandFactory;
		return this;
	}
 

	// //////////////////////////////////////////////////////////////////////
	@Override
	public void process(Exchange exchange) throws Exception {

		String commandName = exchange.getIn().getHeader("command", String.class);
		BBean params = new BBean();
		// Camel internals, common HTTP headers and breadcrumbId are skipped so request parameters
		// become command params; e.g. ?command=cmd.echo&x=1 yields command "cmd.echo" and params
		// {x: "1"}. Any other request header still lands in params.
		for (Map.Entry<String, Object> entry : exchange.getIn().getHeaders().entrySet()) {
			String key = entry.getKey();
			if (key.startsWith("Camel") || key.startsWith("Accept")
					|| key.equals("Content-Type") || key.equals("Connection")
					|| key.equals("Host") || key.equals("User-Agent")
					|| key.equals("Keep-Alive") || key.equals("Cache-Control")
					|| key.equals("Cookie") || key.equals("breadcrumbId")) {
				continue;
			}
			if (key.equals("command")) {
				continue;
			}
			params.set(key, entry.getValue());
		}

		logger.info("recpt message : {} {}", commandName, params);
		
		RccMessage rccMessage = new RccMessage().setPayload(commandName, params);
		// With sync true, failures come back as an rcc_error bean instead of an exception, so a
		// failed command still yields a JSON body.
		BBean commandReturns = new RccMessageRunner().setCommandFactory(
				commandFactory).setRccMessage(rccMessage).setSync(true).executeMessage();
		logger.info("envoi reponse :  " + commandReturns);

		String outMessageBody = JsonWriter.def().toJson(commandReturns);
		exchange.getOut().setBody(outMessageBody);

	}

}
