/*
 * Starts the back end by building a Camel context with an exception route on an errors folder, an
 * inbox folder route and an HTTP route for the given URL. The inbox and HTTP routes build commands
 * through one shared factory that knows only cmd.echo. main reads the two folders and an optional
 * URL from its arguments, then starts the context. It registers a shutdown hook that stops the
 * context and then blocks the main thread.
 */
package fr.bl.gbox.rcc.camel;

import fr.bl.gbox.bean.BBean;
import fr.bl.gbox.command.Command;
import fr.bl.gbox.command.CommandFactory;

import java.io.File;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * DEMARRAGE : RccServer <dossier d'entree> <dossier d'erreurs> [url http, ex. http://localhost:8080/rcc]
 */
public class RccServer {

	private static Logger logger = LoggerFactory.getLogger(RccServer.class
			.getName());

	// cmd.echo : le resultat est ses parametres
	static class EchoCommand implements Command {
		private final BBean params;
		private BBean ret;

		EchoCommand(BBean params) {
			this.params = params;
		}

		public Command execute() {
			// A null params gives an empty bean, so getRet never returns null after execute;
			// otherwise the params object itself is the result.
			ret = params == null ? new BBean() : params;
			return this;
		}

		public BBean getRet() {
			return ret;
		}
	}

	public static final CommandFactory commandFactory = new CommandFactory() {
		public Command buildCommand(String name, BBean params) {
			// Any other name, null included, returns null, which is the factory's sign of an
			// unknown command.
			return "cmd.echo".equals(name) ? new EchoCommand(params) : null;
		}
	};

	public static CamelContext start(final File inboxFolder,
			final File errorsFolder, final String url) throws Exception {
		CamelContext context = new DefaultCamelContext();
		context.addRoutes(new RouteBuilder() {
			public void configure() throws Exception {
				new ExceptionProtocol().buildRoute(this, errorsFolder);
				new FolderProtocol().setCommandFactory(commandFactory).buildRoute(
						this, inboxFolder);
				new HttpProtocol().setCommandFactory(commandFactory).buildRoute(this,
						url);
			}
		});
		context.start();
		return context;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage : RccServer <dossier d'entree> <dossier d'erreurs> [url http]");
			System.exit(1);
		}
		// When there is no third argument, start receives a null URL.
		final CamelContext context = start(new File(args[0]), new File(args[1]),
				args.length > 2 ? args[2] : null);
		// Stopping the context in a shutdown hook lets Ctrl-C end the routes through Camel; a
		// failure while stopping is only logged.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				context.stop();
			} catch (Exception e) {
				logger.warn("arret : {}", e.getMessage());
			}
		}));
		logger.info("back end demarre, arret par Ctrl-C");
		// Joining the current thread never returns, which keeps main alive while Camel's threads
		// do the work.
		Thread.currentThread().join();
	}
}
