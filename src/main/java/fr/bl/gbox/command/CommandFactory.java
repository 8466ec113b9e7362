package fr.bl.gbox.command;

import fr.bl.gbox.bean.BBean;

/*
 * retour : la commande nommee, ou null si le nom est inconnu
 */
public interface CommandFactory {

	Command buildCommand(String name, BBean params) throws Exception;
}
