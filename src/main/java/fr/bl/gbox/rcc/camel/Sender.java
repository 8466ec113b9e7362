/*
 * Sends RCC messages: send posts the message JSON to a Camel endpoint, and buildGetMethod turns it
 * into a Commons HttpClient GET in the query form ProcessorSyncHttpGet reads. def() returns one
 * shared instance.
 */
package fr.bl.gbox.rcc.camel;

import fr.bl.gbox.bean.BBean;
import fr.bl.gbox.rcc.RccMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sender {

	private static Logger logger = LoggerFactory.getLogger(Sender.class
			.getName());

	private static Sender instance = new Sender();

	public static Sender def() {
		return instance;
	}

	// ////////////////////////////////////////////
	public void send(CamelContext camelContext, String endpointUri,
			RccMessage rccMessage) throws Exception {

		logger.debug("camelContext={}", camelContext);
		logger.debug("rccMessage={}", rccMessage);
		// A new ProducerTemplate is created for each call and stopped in finally, even when
		// sendBody throws.
		ProducerTemplate template = camelContext.createProducerTemplate();
		try {
			template.sendBody(endpointUri, rccMessage.toJson());
		} finally {
			template.stop();
		}
	}

	// ////////////////////////////////////////////
	public GetMethod buildGetMethod(RccMessage rccMessage,
			String relativeUri) {
		// GET relativeUri?command={command}&param=tl&param=tl
		GetMethod get = new GetMethod(relativeUri); 
		
		List<NameValuePair> nvs = new ArrayList<>();
		nvs.add(new NameValuePair("command",rccMessage.getPayload().getCommand()));
		BBean params = rccMessage.getPayload().getParams();
		// Each param becomes a query pair with its value read as a String, after the command pair;
		// e.g. cmd.echo with {x: 1} gives ?command=cmd.echo&x=1.
		for (String key : params.keySet()) {
			nvs.add(new NameValuePair(key, params.get(key, String.class)));
		}
		
		get.setQueryString(nvs.toArray(new NameValuePair[0]));

		return get;
	}

}
