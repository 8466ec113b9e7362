package fr.bl.gbox.command;

import fr.bl.gbox.bean.BBean;

/*
 * COMMANDE : execute() puis getRet() donne son resultat
 */
public interface Command {

	Command execute() throws Exception;

	BBean getRet();
}
