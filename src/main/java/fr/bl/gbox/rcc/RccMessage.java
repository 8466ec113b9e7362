/*
 * Models a remote command message as two BBean sections: a required payload holding the command
 * name, its params and an exceptionStack flag, and an optional callback holding the reply command,
 * the reply URI and a context. The map constructors assert the required keys before copying every
 * entry. The fluent setters build outgoing messages, which toBean and toJson serialize.
 * RccMessageRunner reads the payload to run the command, and ProcessorAsync reads the callback to
 * address the reply.
 */
package fr.bl.gbox.rcc;

import fr.bl.gbox.bean.BBean;
import fr.bl.gbox.bean.io.JsonWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*

  requete simple direct:
  {
   payload        : {
                     "command"        : "cmd.echo", 
                     "params"          : { "paramKey" : paramValue, "paramKey" : paramValue ...} 
                       "exceptionStack" : true/false;                  
                    }     
  }


  si callback demandé (async call)
  {
   payload        : {
                     "command"        : "cmd.echo", 
                     "params"          : { "paramKey" : paramValue, "paramKey" : paramValue ...} 
                       "exceptionStack" : true/false;                  
                    },
   callback       : {
                     "command" : "", // commande du recepteur
                     "uri,     : , // endpoint de reponse (ex; "file://aqb/droproot/")                                 
                     "context" : {}// un contexte quelconque (args)
                    }
  }
*/
public class RccMessage {
	public static class Payload extends BBean {
		public String getCommand() {
			return super.get(K.command, String.class);
		}

		public BBean getParams() {
			return super.get(K.params, BBean.class);
		}

		/**
		 * An absent or empty exceptionStack key means false, so a payload without the flag gets
		 * the light error form from RccMessageRunner.
		 */
		public boolean isExceptionStackRequested() {
			if (super.isEmpty(K.exceptionStack)) {
				return false;
			} else {
				return super.get(K.exceptionStack, Boolean.class);
			}
		}

		/**
		 * assertNotEmpty fails before any entry is copied, so a Payload built here always has a
		 * command.
		 */
		public Payload(BBean serialized) {
			serialized.assertNotEmpty(K.command);
			this.put(serialized);
		}

		public Payload() {
		}

		public static interface K {
			public static final String command = "command";
			public static final String params = "params";
			public static final String exceptionStack = "exceptionStack";
		}
	}

	public static class Callback extends BBean {
		public String getCommand() {
			return super.get(K.command, String.class);
		}

		public String getUri() {
			return super.get(K.uri, String.class);
		}

		public BBean getContext() {
			return super.get(K.context, BBean.class);
		}

		public Callback(BBean serialized) {
			// Both command and uri must be present; context stays optional.
			serialized.assertNotEmpty(K.command, K.uri);
			this.put(serialized);
		}

		public Callback() {
		}

		public static interface K {
			public static final String command = "command";
			public static final String uri = "uri";
			public static final String context = "context";
		}
	}

	public static interface K {

		public static final String payload = "payload";
		public static final String callback = "callback";

		/**
		 * Keys of the error bean that RccMessageRunner returns in place of a command result:
		 * rcc_error holding message and exception.
		 */
		interface rccExtraParams {
			String error = "rcc_error";

			static interface error_ {
				String message = "message";
				String exception = "exception";
			}
		}
	}

	// /////////////////////////////////////////////////////
	private static Logger logger = LoggerFactory.getLogger(RccMessageRunner.class.getName());

	public RccMessage() {
	}

	/**
	 * The payload key is mandatory. The callback is built only when its key is non-empty;
	 * otherwise the field stays null, which ProcessorAsync reads as no reply requested.
	 */
	public RccMessage(BBean messageBody) {
		logger.debug("body={}", messageBody);
		messageBody.assertNotEmpty(K.payload);
		this.payload = new Payload(messageBody.get(K.payload, BBean.class));
		logger.debug("payload={}", payload);

		if (!messageBody.isEmpty(K.callback)) {
			this.callback = new Callback(messageBody.get(K.callback, BBean.class));
		}

	}

	protected Payload payload;

	public Payload getPayload() {
		return payload;
	}

	public RccMessage setPayload(Payload payload) {
		this.payload = payload;
		return this;

	}

	public RccMessage setPayload(String command, BBean params) {
		payload = new Payload();
		payload.set(Payload.K.command, command);
		payload.set(Payload.K.params, params);
		return setPayload(payload);

	}

	/**
	 * Mutates the payload already held, so setPayload must be called first or this dereferences a
	 * null payload.
	 */
	public RccMessage setPayloadExceptionFullRequired() {
		payload.set(Payload.K.exceptionStack, "true");
		return setPayload(payload);
	}

	protected Callback callback = null;

	public Callback getCallback() {
		return callback;
	}

	public RccMessage setCallback(Callback replyTo) {
		this.callback = replyTo;
		return this;
	}

	/**
	 * The callback key is left out entirely when no callback is set, so a message rebuilt from
	 * this bean keeps a null callback.
	 */
	public BBean toBean() throws Exception {
		BBean bean = new BBean();
		bean.set(K.payload, payload);
		if (callback != null) {
			bean.set(K.callback, callback);
		}
		return bean;
	}

	public String toJson() throws Exception {
		return JsonWriter.def().toJson(toBean());
	}

	public RccMessage setCallback(String replytoCommand, String replytoUri,
			BBean context) {
		callback = new Callback();
		callback.set(Callback.K.command, replytoCommand).set(
				Callback.K.uri, replytoUri);
		if (context != null) {
			callback.set(Callback.K.context, context);
		}
		return setCallback(callback);
	}

}
