/*
 * Tablet magazine screen that reuses the overview screen with its own view enum and main frame
 * layout, and differs only in the page name it tracks. No channel group gives "Magazin". In user
 * channel group mode, ALL_USER and other groups get fixed names. Otherwise the group's clean name
 * is used, or its id when that name is null.
 */
package de.evlator.tvdirekt.app;

import de.evlator.gong.model.ChannelGroup;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractSession;

import dalvodex.tvdirekt.R;

public class MagazineActivityTablet extends OverviewActivityTablet {

	@Override
	public KlackViewEnum getCurrentKlackView() {
		return KlackViewEnum.magazine;
	}

	@Override
	protected void onTrackRasters() {
		final ChannelGroup group = getCurrentChannelGroup();
		final String pagename;

		if (group != null) {
			final AbstractSession session = AbstractSession.getInstance();

			if (session.isCurrentUserChannelGroups()) {
				if (group == ChannelGroup.ALL_USER) {
					pagename = "Magazin/SenderGruppe/Alle meine Sender";
				} else {
					pagename = "Magazin/SenderGruppe/Meine Sender";
				}
			} else {
				// For example, a group with no clean name and id 7 is tracked as
				// "Magazin/Sendergruppe/7".
				pagename = "Magazin/Sendergruppe/" + (group.getNameClean() != null ? group.getNameClean() : String.valueOf(group.getId()));
			}
		} else {
			pagename = "Magazin";
		}

		trackCurrentPageView(pagename);
	}

	@Override
	protected int getMainFrameLayoutId() {
		return R.layout.mainframe_magazine;
	}

}
