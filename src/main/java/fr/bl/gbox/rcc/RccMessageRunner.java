/*
 * Runs the command described by an RccMessage payload through a CommandFactory and turns failures
 * into an rcc_error bean. The message and the factory must be set before executeMessage. When sync
 * is false and there is no callback, an exception is rethrown; otherwise it is caught and returned
 * as data.
 */
package fr.bl.gbox.rcc;

import fr.bl.gbox.bean.BBean;
import fr.bl.gbox.command.Command;
import fr.bl.gbox.command.CommandFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * EXECUTION D'UNE COMMANDE
 * retour : le resultat de la commande, ou une erreur rcc_error (message+exception)
 */
public class RccMessageRunner {

	/************************************************************************************/
	private static Logger logger = LoggerFactory.getLogger(RccMessageRunner.class
			.getName());

	/************************************************************************************/
	private RccMessage rccMessage;

	public RccMessageRunner setRccMessage(RccMessage rccMessage) {
		this.rccMessage = rccMessage;
		return this;
	}

	/************************************************************************************/
	CommandFactory commandFactory;

	public RccMessageRunner setCommandFactory(CommandFactory commandFactory) {
		this.commandFactory = commandFactory;
		return this;
	}

	/************************************************************************************/
	boolean sync = true;

	public RccMessageRunner setSync(boolean sync) {
		this.sync = sync;
		return this;
	}

	// /////////////////////////////////////////////////////////////////////////////
	public BBean executeMessage() throws Exception {
		BBean ret;
		try {
			// Checked here because setPayload(String, BBean) builds a Payload without the
			// constructor's assertion.
			rccMessage.getPayload().assertNotEmpty(RccMessage.Payload.K.command);
			Command command = commandFactory.buildCommand(rccMessage
					.getPayload().getCommand(), rccMessage.getPayload()
					.getParams());
			// A null command from the factory is treated as a failure, so it goes through the same
			// error handling as a thrown exception.
			if (command == null) {
				throw new Exception("impossible de construire une commande pour ["
						+ rccMessage.getPayload() + "]");
			}

			// EXECUTION
			ret = command.execute().getRet();

		} catch (Exception any) {

			logger.warn("exception : {} {}", any.getClass().getName(), any.getMessage());
			logger.warn("exception : ", any);
			if (sync || rccMessage.getCallback() != null) {
				// JE RETOURNE L'EXCEPTION
				ret = new BBean();// empty map
				BBean error = new BBean();
				// Falls back to the exception class name so the message entry is never null; e.g.
				// a NullPointerException without text gives message
				// "java.lang.NullPointerException".
				if (any.getMessage() == null) {
					error.set(RccMessage.K.rccExtraParams.error_.message, any.getClass()
							.getName());
				} else {
					error.set(RccMessage.K.rccExtraParams.error_.message, any.getMessage());
				}

				BBean exceptionBean = new BBean().set("class", any.getClass()
						.getName());
				// cause and stackTrace are added only when the payload asked for them, and the
				// class name is always present. Resulting shape: {rcc_error: {message, exception:
				// {class, cause?, stackTrace?}}}.
				if (rccMessage.getPayload().isExceptionStackRequested()) {
					logger.debug("exception : return full exception ");
					exceptionBean.set("cause", any.getCause());
					exceptionBean.set("stackTrace", any.getStackTrace());
				} else {
					logger.debug("exception : return 'light'");
				}

				error.set(RccMessage.K.rccExtraParams.error_.exception, exceptionBean);

				ret.set(RccMessage.K.rccExtraParams.error, error);

				logger.debug("exception catched", any);
			} else {
				logger.debug("exception : THROW");
				throw any;
			}
		}

		logger.debug("return : " + ret);

		return ret;
	}
}
