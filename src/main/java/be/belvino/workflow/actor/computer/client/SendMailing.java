/*
 * Client-side editor for a mailing workflow actor. It copies the actor's inherited settings into a
 * SendMailingInterface dialog and waits for the user to close it. If the user confirms, it stores
 * the edited values back. The users' display names come from one batched remote call per user. The
 * add-user listener appends new entries to the same users model that the save step reads. A
 * mailing alias is turned into a document id on the way in, and the id is turned back into an
 * alias on the way out.
 */
package be.belvino.workflow.actor.computer.client;

import be.belvino.remote.MethodCall;
import be.belvino.remote.MultipleSendIterator;
import be.belvino.users.DialogPickOne;
import be.belvino.util.StringHelper;
import be.belvino.util.data.Pair;
import be.belvino.workflow.editor.WorkflowGraph;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JDialog;

import org.jdom.Element;

public class SendMailing extends be.belvino.workflow.actor.computer.SendMailing {

	public void edit(Object object, Object otherObject) throws Exception{

		// parameters
		final JDialog dialog=(JDialog) object;
		final WorkflowGraph graph=(WorkflowGraph) otherObject;
		// When an alias is set, it overrides any stored iddMailing.
		if (aliasMailing!=null) iddMailing=graph.editor.params.clientXML.getDocumentForAlias(aliasMailing);

		// proposed locales		
		Locale[] locales=graph.editor.params.clientTranslator.getLocales();
		
		// add empty
		Locale[] fullLocales=new Locale[locales.length+1];
		// The copy starts at index 1, so fullLocales[0] stays null and a "no locale" choice is
		// listed first.
		System.arraycopy(locales,0,fullLocales,1,locales.length);
		
		// the interface
		final SendMailingInterface smi=new SendMailingInterface(dialog,fullLocales);

		// mailing link
		String mailingId=null,mailingName=null;
		// A mailing is shown only if the document's type is mailing-newsletter. Otherwise the
		// picker starts empty.
		if (iddMailing>=0) if ("mailing-newsletter".equals(graph.editor.params.clientXML.getDocumentType(iddMailing))){
			mailingId=String.valueOf(iddMailing);
			mailingName=graph.editor.params.clientXML.getDocumentName(iddMailing);
		}
		smi.mailing.set(graph.editor.params,mailingId,null,mailingName,"mailing-newsletter",null);

		// recipients
		if ((recipients!=null)&&(recipients.length>0)) smi.recipientsModel.setRecipients(recipients);

		// users
		if ((users!=null)&&(users.length>0)){
			smi.usersLocale.setSelectedItem(usersLocale);
			// Groups are resolved with getGroupName and users with getUserInfo. setContinueOnError
			// lets the remaining calls run after one fails.
			MethodCall[] calls=new MethodCall[users.length];
			for (int i=0;i<users.length;i++)
				calls[i]=new MethodCall(
					users[i].isGroup()?"getGroupName":"getUserInfo",
					users[i].getId()).setContinueOnError(true);
			List list=new ArrayList();
			MultipleSendIterator it=graph.editor.params.clientUSER.multipleSend(calls);
			try{
				// one result per call, in the order of the users
				for (int i=0;it.hasNext();i++){
					MultipleSendIterator.Result r=it.next();
					if (r.getException()!=null) graph.editor.params.showErrorMessage(graph.editor,r.getException());
					else{
						String str;
						if ("getGroupName".equals(r.getMethod().methodName))
							str=(String) r.getResult();
						else
							str=((String[]) r.getResult())[6];
						list.add(new Pair(
							users[i],
							str+" ("+users[i].getId()+')'));
					}
				}
			}finally{
				// The finally block closes the iterator even if a cast or the error display
				// throws.
				it.close();
			}
			smi.usersModel.setUsers(list);
		}

		// apply the other xpaths
		smi.recipientsXpath.setText(recipientsXpath);
		smi.emailXpath.setText(emailXpath);
		smi.firstNameXpath.setText(firstNameXpath);
		smi.lastNameXpath.setText(lastNameXpath);
		smi.langXpath.setText(langXpath);

		// listener to add a user or a group
		smi.addUser.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				Element element;
				try{
					element=DialogPickOne.select(smi,graph.editor.params,true,true);
					if (element==null) return;
				}catch(Exception ex){
					graph.editor.params.showErrorMessage(smi,ex);
					return;
				}
				String id=element.getAttributeValue("id");
				// The entry becomes a group when the picked element's name is "group". Its label
				// has the form "text (id)".
				smi.usersModel.addUser(new Pair(
					new be.belvino.workflow.actor.computer.SendMailing.User(
						id,"group".equals(element.getName())),
					element.getText()+" ("+id+')'));
			}
		});
		
		//display the dialog
		smi.setVisible(true);
		// On cancel no field changes, though iddMailing may already have been updated from the
		// alias.
		if (!smi.isOK()) return;

		// the mailing
		if ("mailing-newsletter".equals(smi.mailing.type))
			iddMailing=StringHelper.parseInt(smi.mailing.id,-1);
		else
			iddMailing=-1;
		if (iddMailing>=0)
			aliasMailing=graph.editor.params.clientXML.getAliasForDocument(iddMailing);
		else
			aliasMailing=null;

		// the recipients
		List recipientsList;
		// An empty model is stored as null rather than as an empty array.
		if((recipientsList=smi.recipientsModel.getRecipients()).isEmpty())
			recipients=null;
		else{
			recipients=(Recipient[])
				recipientsList.toArray(new Recipient[recipientsList.size()]);
			Arrays.sort(recipients);
		}

		// the users
		List usersList;
		if((usersList=smi.usersModel.getUsers()).isEmpty())
			users=null;
		else{
			// The locale is saved only when there is at least one user.
			usersLocale=(Locale) smi.usersLocale.getSelectedItem();
			users=new be.belvino.workflow.actor.computer.SendMailing.User[usersList.size()];
			for (int i=0;i<users.length;i++)
				users[i]=(be.belvino.workflow.actor.computer.SendMailing.User) ((Pair) usersList.get(i)).object;
			Arrays.sort(users);
		}

		// the other informations
		recipientsXpath=StringHelper.getStringOrNull(smi.recipientsXpath.getText());
		emailXpath=StringHelper.getStringOrNull(smi.emailXpath.getText());
		firstNameXpath=StringHelper.getStringOrNull(smi.firstNameXpath.getText());
		lastNameXpath=StringHelper.getStringOrNull(smi.lastNameXpath.getText());
		langXpath=StringHelper.getStringOrNull(smi.langXpath.getText());
	}
}
