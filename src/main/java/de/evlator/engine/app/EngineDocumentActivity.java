/*
 * Puts an EngineView on the whole screen, gives it a client that answers the engine's commands,
 * and loads the document from the folder named in the intent; if loading fails, the activity ends.
 * The client's handlers return SKIP when they have handled a command themselves and CONTINUE when
 * they have not. Back first removes any gallery the client laid over the document, then leaves as
 * usual.
 */
package de.evlator.engine.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.evlator.engine.document.ILogicalPage;
import de.evlator.engine.document.IPage;
import de.evlator.engine.helper.EngineClientAdapter;
import de.evlator.engine.internal.AbstractEngineView;
import de.evlator.engine.util.Log;
import de.evlator.engine.widget.EngineView;

import java.io.File;
import java.io.IOException;

/**
 * Shows the document in the folder of the extra "path" (action de.evlator.engine.action.VIEW_ENGINE_DOCUMENT,
 * sent by the kiosk for an issue or its preview). Browser, internal browser, video and menu calls are left to
 * the engine (ACTION_VIEW, MediaPlayerActivity, the document's menu page); the client opens the rest.
 */
public class EngineDocumentActivity extends Activity
{
	private EngineView aEngineView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(getIntent().getStringExtra("title"));
		aEngineView = new EngineView(this);
		aEngineView.setEngineClient(new Client());
		setContentView(aEngineView);

		try
		{
			aEngineView.setDocument(new File(getIntent().getStringExtra("path")));
		}
		catch (IOException e)
		{
			Log.e(this, e);
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		// a shown gallery closes first
		if (aEngineView.getContentView() != null)
		{
			aEngineView.setContentView(null);
		}
		else
		{
			super.onBackPressed();
		}
	}

	/**
	 * An inner class, so it can finish the activity, start other activities and read the
	 * activity's intent.
	 */
	private class Client extends EngineClientAdapter
	{
		@Override
		public ReturnType onKioskCommand(AbstractEngineView view, IPage page)
		{
			// The kiosk command just closes the document and returns to the activity below it.
			finish();
			return ReturnType.SKIP;
		}

		/** The content is the document's table of contents page. */
		@Override
		public ReturnType onShowContentCommand(AbstractEngineView view, IPage page)
		{
			// SKIP only when the document has a table of contents page and switching to it
			// succeeded; otherwise the command goes on as usual.
			final ILogicalPage toc = view.getDocument().getTOCPage();
			return toc != null && view.getDocument().setCurrentLogicalPage(toc) ? ReturnType.SKIP : ReturnType.CONTINUE;
		}

		@Override
		public ReturnType onSharePage(AbstractEngineView view, IPage page, String subject, String message)
		{
			// Shares plain text through the system chooser, titled with the activity's title,
			// which comes from the intent's "title" extra.
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, message), getTitle()));
			return ReturnType.SKIP;
		}

		/** The images side by side over the page, until back is pressed. */
		@Override
		public ReturnType onGalleryCommand(AbstractEngineView view, IPage page, String[] images)
		{
			final LinearLayout strip = new LinearLayout(EngineDocumentActivity.this);
			for (String image : images)
			{
				final ImageView imageView = new ImageView(EngineDocumentActivity.this);
				imageView.setImageBitmap(BitmapFactory.decodeFile(image));
				// Each image takes the engine view's full width and height, so the strip shows one
				// screen per image. decodeFile returns null for a file it cannot read, which
				// leaves that image blank.
				strip.addView(imageView, view.getWidth(), view.getHeight());
			}
			final HorizontalScrollView gallery = new HorizontalScrollView(EngineDocumentActivity.this);
			gallery.addView(strip);
			// The gallery is installed as the engine view's content view, which onBackPressed
			// clears.
			view.setContentView(gallery);
			return ReturnType.SKIP;
		}

		/** Another document is a folder in the one the activity was started with, named by the document id. */
		@Override
		public ReturnType onGotoDocument(AbstractEngineView view, IPage page, String documentId, String pageId)
		{
			try
			{
				// Path /x/issue and document id 42 open /x/issue/42 at pageId.
				view.setDocument(new File(getIntent().getStringExtra("path"), documentId), pageId);
				return ReturnType.SKIP;
			}
			catch (IOException e)
			{
				Log.e(this, e);
				// If the folder fails to load, the error is logged and the command goes back to
				// the engine.
				return ReturnType.CONTINUE;
			}
		}
	}
}
