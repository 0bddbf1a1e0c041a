/*
 * Tablet screen for viewing and editing the signed-in user's profile. onRefresh fills the form
 * from the session's editable profile object, but only when that object differs from the one shown
 * last. Submitting copies the form back into that object and starts SaveSettingsProgressActivity
 * for a result. A successful result commits the edit in the session and clears the remembered
 * object, so the next refresh fills the form again. Without a session the screen closes itself.
 */
package de.evlator.tvdirekt.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.evlator.gong.app.SaveSettingsProgressActivity;
import de.evlator.gong.model.EditUserProfile;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

public class ProfileActivityTablet extends AbstractTabletKlackActivity
{

   /**
    *
    * <p>
    * Constant <code>REQUEST_CODE_LAST=6</code>
    * </p>
    */
   static final int REQUEST_CODE_LAST = 6;

   /**
    *
    * <p>
    * Constant <code>REQUEST_CODE_FIRST=5</code>
    * </p>
    */
   private static final int REQUEST_CODE_FIRST = 5;

   /**
    *
    * <p>
    * Constant <code>REQUEST_CODE_SAVE_PROFILE=6</code>
    * </p>
    */
   private static final int REQUEST_CODE_SAVE_PROFILE = REQUEST_CODE_FIRST + 1;

   /**
    * The editable profile last written into the form. It is compared by reference in onRefresh,
    * and set to null after a successful save to force the form to be filled again.
    */
   private EditUserProfile aEditUserProfile;

   /** {@inheritDoc} */
   @Override
   public KlackViewEnum getCurrentKlackView()
   {
      return KlackViewEnum.profile;
   }

   /** {@inheritDoc} */
   @Override
   protected void setupLayout()
   {
      super.setupLayout();
      setMainFrame(R.layout.mainframe_profile);
   }

   /** {@inheritDoc} */
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Hides the channel-group and date labels in both orientations, since they do not apply to
      // this screen.
      findViewById(R.id.textChannelGroupSelected).setVisibility(View.INVISIBLE);
      findViewById(R.id.textChannelGroupSelectedPort).setVisibility(View.INVISIBLE);
      findViewById(R.id.textDateTimeSelected).setVisibility(View.INVISIBLE);
      findViewById(R.id.textDateTimeSelectedPort).setVisibility(View.INVISIBLE);

      final View aBtnSubmit = findViewById(R.id.btn_profile_submit);
      if (aBtnSubmit != null)
      {
         aBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
               onProfileSubmit(v);
            }
         });
      }
   }

   /** {@inheritDoc} */
   @Override
   public void onRefresh()
   {
      super.onRefresh();

      // ohne Session ist hier nichts zu tun...
      final AbstractSession aSession = AbstractSession.getInstance();
      // Without a session there is no profile to edit, so the activity finishes before any
      // tracking or form update.
      if (!aSession.hasSession())
      {
         finish();
         return;
      }
      trackCurrentPageView("Einstellungen/Profil");
      // Refills the form only when the session hands out a different object. Repeated refreshes
      // with the same object keep what the user has typed.
      if (aEditUserProfile != aSession.getEditUserProfile())
      {
         aEditUserProfile = aSession.getEditUserProfile();
         final View aMainFrame = getMainFrame();
         if (aMainFrame != null && aEditUserProfile != null)
         {
            {
               final TextView aUsername = (TextView)aMainFrame.findViewById(R.id.myklackProfileUsername);
               if (aUsername != null)
                  aUsername.setText(aEditUserProfile.getUsername());
            }
            {
               final TextView aUsername = (TextView)aMainFrame.findViewById(R.id.myklackProfileEmail);
               if (aUsername != null)
                  aUsername.setText(aEditUserProfile.getEmail());
            }
            {
               // Both password fields start empty rather than showing the stored value.
               final TextView aUsername = (TextView)aMainFrame.findViewById(R.id.myklackProfilePassword);
               if (aUsername != null)
                  aUsername.setText("");
            }
            {
               final TextView aUsername = (TextView)aMainFrame.findViewById(R.id.myklackProfilePasswordRepeat);
               if (aUsername != null)
                  aUsername.setText("");
            }
            {
               // The gender switch is checked when getIsMale is "1"; any other value, including
               // null, leaves it unchecked.
               final CompoundButton aButtonOrText = (CompoundButton)aMainFrame.findViewById(R.id.myklackProfileGender);
               if (aButtonOrText != null)
                  aButtonOrText.setChecked("1".equals(aEditUserProfile.getIsMale()));
            }
            {
               final TextView aUsername = (TextView)aMainFrame.findViewById(R.id.myklackProfileFirstName);
               if (aUsername != null)
                  aUsername.setText(aEditUserProfile.getFirstName());
            }
            {
               final TextView aUsername = (TextView)aMainFrame.findViewById(R.id.myklackProfileLastName);
               if (aUsername != null)
                  aUsername.setText(aEditUserProfile.getLastName());
            }
            {
               final TextView aUsername = (TextView)aMainFrame.findViewById(R.id.myklackProfileAddress);
               if (aUsername != null)
                  aUsername.setText(aEditUserProfile.getAddress());
            }
            {
               final TextView aUsername = (TextView)aMainFrame.findViewById(R.id.myklackProfileZip);
               if (aUsername != null)
                  aUsername.setText(aEditUserProfile.getZip());
            }
            {
               final TextView aUsername = (TextView)aMainFrame.findViewById(R.id.myklackProfileCity);
               if (aUsername != null)
                  aUsername.setText(aEditUserProfile.getCity());
            }
            {
               final TextView aUsername = (TextView)aMainFrame.findViewById(R.id.myklackProfilePhone);
               if (aUsername != null)
                  aUsername.setText(aEditUserProfile.getPhone());
            }
            {
               final TextView aUsername = (TextView)aMainFrame.findViewById(R.id.myklackProfileBirthday);
               if (aUsername != null)
                  aUsername.setText(aEditUserProfile.getBirthday());
            }
         }
      }
   }

   /**
    * Copies the form into the session's editable profile. It returns false only when setPassword
    * rejects the two password entries, and true otherwise, including when there is no main frame
    * and nothing is copied.
    */
   private boolean updateEditUserProfile()
   {
      final View aMainFrame = getMainFrame();
      if (aMainFrame != null)
      {
         final AbstractSession aSession = AbstractSession.getInstance();
         final EditUserProfile aEditUserProfile = aSession.getEditUserProfile();
         {
            final TextView aButtonOrText = (TextView)aMainFrame.findViewById(R.id.myklackProfilePassword);
            // A missing password field counts as an empty entry.
            final String aPassword = aButtonOrText != null ? aButtonOrText.getText().toString() : "";
            final TextView aButtonOrText2 = (TextView)aMainFrame.findViewById(R.id.myklackProfilePasswordRepeat);
            final String aPassword2 = aButtonOrText2 != null ? aButtonOrText2.getText().toString() : "";
            // The password is checked first, so a rejected pair stops the update before any other
            // field is copied into the profile.
            if (!aEditUserProfile.setPassword(Helper.selectNotEmpty(aPassword), Helper.selectNotEmpty(aPassword2)))
            {
               setShortMessage(de.gong.base.R.string.textShortMessageUserProfilePasswordMismatch);
               return false;
            }
         }
         {
            // Writes the switch state back as "1" or "0", matching how onRefresh reads it.
            final CompoundButton aButtonOrText = (CompoundButton)aMainFrame.findViewById(R.id.myklackProfileGender);
            if (aButtonOrText != null)
               aEditUserProfile.setIsMale(aButtonOrText.isChecked() ? "1" : "0");
         }
         {
            final TextView aButtonOrText = (TextView)aMainFrame.findViewById(R.id.myklackProfileFirstName);
            if (aButtonOrText != null)
               aEditUserProfile.setFirstName(aButtonOrText.getText().toString());
         }
         {
            final TextView aButtonOrText = (TextView)aMainFrame.findViewById(R.id.myklackProfileLastName);
            if (aButtonOrText != null)
               aEditUserProfile.setLastName(aButtonOrText.getText().toString());
         }
         {
            final TextView aButtonOrText = (TextView)aMainFrame.findViewById(R.id.myklackProfileAddress);
            if (aButtonOrText != null)
               aEditUserProfile.setAddress(aButtonOrText.getText().toString());
         }
         {
            final TextView aButtonOrText = (TextView)aMainFrame.findViewById(R.id.myklackProfileZip);
            if (aButtonOrText != null)
               aEditUserProfile.setZip(aButtonOrText.getText().toString());
         }
         {
            final TextView aButtonOrText = (TextView)aMainFrame.findViewById(R.id.myklackProfileCity);
            if (aButtonOrText != null)
               aEditUserProfile.setCity(aButtonOrText.getText().toString());
         }
         {
            final TextView aButtonOrText = (TextView)aMainFrame.findViewById(R.id.myklackProfilePhone);
            if (aButtonOrText != null)
               aEditUserProfile.setPhone(aButtonOrText.getText().toString());
         }
         {
            final TextView aButtonOrText = (TextView)aMainFrame.findViewById(R.id.myklackProfileBirthday);
            if (aButtonOrText != null)
               aEditUserProfile.setBirthday(aButtonOrText.getText().toString());
         }
      }
      return true;
   }

   /**
    * <p>
    * Übernimmt die Eingaben und speichert das Profil.
    * </p>
    * 
    * @param v
    *           a {@link android.view.View} object.
    */
   public void onProfileSubmit(final View v)
   {
      // keine vorherige Fehlermeldung anzeigen
      clearShortMessage();

      // The save screen is started only after the form has been copied without a password error.
      if (updateEditUserProfile())
      {
         // If no intent is returned, nothing is started and the submit has no further effect.
         final Intent intent = SaveSettingsProgressActivity.createIntent(this, false, true);
         if (intent != null)
            startActivityForResult(intent, REQUEST_CODE_SAVE_PROFILE);
      }
   }

   /** {@inheritDoc} */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Only the save request is handled here; super still receives every result.
      if (requestCode == REQUEST_CODE_SAVE_PROFILE)
         onHandleSaveProfileResult(resultCode, data);
      super.onActivityResult(requestCode, resultCode, data);
   }

   private void onHandleSaveProfileResult(final int resultCode, final Intent data)
   {
      // On success the edited profile is committed in the session. Clearing the field makes the
      // next onRefresh fill the form from the session again.
      if (resultCode == RESULT_OK)
      {
         final AbstractSession aSession = AbstractSession.getInstance();
         aSession.commitEditUserProfile();
         aEditUserProfile = null;
      }
      else
      {
         // Any result other than RESULT_OK, including a cancelled save, shows the save-failed
         // message and leaves the form as it is.
         setShortMessage(getIntent(), de.gong.base.R.string.textShortMessageSaveChangesFailed);
      }
   }
}
