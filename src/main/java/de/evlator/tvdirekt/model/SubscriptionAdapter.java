/*
 * Builds the subscription page in a RecyclerView from the boxes of an AppConfig and routes button
 * presses to an OnButtonClickListener. Without a payment subscription, every box is one row. Its
 * adapter position is matched to a box through the box's position field, a hidden box gets an
 * empty placeholder row, and the box name picks the row type. With a subscription, only an info
 * row and a special row exist. The holders form a chain in which each update first binds the
 * fields of its parent class.
 */
package de.evlator.tvdirekt.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.evlator.tvdirekt.app.Application;
import de.evlator.tvdirekt.util.PremiumPageUtil;

import dalvodex.tvdirekt.R;

import java.util.List;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.BaseViewHolder>
{
  /**
   * Callbacks for the page's buttons: a purchase gets the product of the pressed box, and the two
   * submit callbacks receive the current text of the input field.
   */
  public interface OnButtonClickListener
  {
    void onPurchaseClicked(View view, String product);

    void onGotoSubscriptionWebsite(View view);

    void onSubscriberSubmit(CharSequence data);

    void onCouponSubmit(CharSequence data);
  }

  /**
   * Row types returned by getItemViewType; link rows reuse the offer layout and holder, and
   * unknown names fall back to the offer layout with only a headline bound.
   */
  private static final int VIEW_TYPE_UNKNOW    = 0;
  private static final int VIEW_TYPE_INFO      = 1;
  private static final int VIEW_TYPE_SPECIAL   = 2;
  private static final int VIEW_TYPE_OFFER     = 3;
  private static final int VIEW_TYPE_QUESTION  = 4;
  private static final int VIEW_TYPE_LINK      = 5;
  private static final int VIEW_TYPE_NOT_SHOWING    = 6;

  private final OnButtonClickListener mListener;
  private final AppConfig                        mConfig;
  /**
   * Boxes in list order, which may differ from display order; mapAdapterPositionToListPosition
   * translates between the two.
   */
  private final List<PremiumPageUtil.PremiumBox> boxes;

  public SubscriptionAdapter(final AppConfig config, OnButtonClickListener listener)
  {
    this.mConfig = config;
    this.mListener = listener;
    this.boxes = config.getBoxes();
  }

  @Override
  public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    LayoutInflater layoutInflater  = LayoutInflater.from(parent.getContext());

    switch (viewType)
    {
      case VIEW_TYPE_INFO:    return new InfoViewHolder   (layoutInflater.inflate(R.layout.subframe_subscription_info   , parent, false));
      case VIEW_TYPE_SPECIAL: return new SpecialViewHolder(layoutInflater.inflate(R.layout.subframe_subscription_special, parent, false));
      case VIEW_TYPE_QUESTION:return new QuestionViewHolder(layoutInflater.inflate(R.layout.subframe_subscription_question, parent, false));
      case VIEW_TYPE_LINK:
      case VIEW_TYPE_OFFER:   return new OfferViewHolder  (layoutInflater.inflate(R.layout.subframe_subscription_offer  , parent, false));
      case VIEW_TYPE_NOT_SHOWING:  return new BaseViewHolder(layoutInflater.inflate(R.layout.subframe_subscription_not_showing  , parent, false));
      case VIEW_TYPE_UNKNOW:
      default:                return new BaseViewHolder (layoutInflater.inflate(R.layout.subframe_subscription_offer  , parent, false));
    }
  }

  @Override
  public void onBindViewHolder(BaseViewHolder holder, int position)
  {
    // The box is found through its display position, not its list index. Not-showing and unknown
    // rows match no case below and keep only what their holder set at creation.
    PremiumPageUtil.PremiumBox box = boxes.get( mapAdapterPositionToListPosition(position));

    final int viewtype = holder.getItemViewType();

    switch (viewtype)
    {
      case VIEW_TYPE_INFO:    ((InfoViewHolder   )holder).update((PremiumPageUtil.PremiumInfoBox   )box); break;

      case VIEW_TYPE_SPECIAL: ((SpecialViewHolder)holder).update((PremiumPageUtil.PremiumSpecialBox)box); break;
      case VIEW_TYPE_QUESTION:((QuestionViewHolder)holder).update((PremiumPageUtil.PremiumQuestionBox) box); break;
      case VIEW_TYPE_LINK:    ((OfferViewHolder  )holder).update((PremiumPageUtil.PremiumAboLinkBox)box); break;
      case VIEW_TYPE_OFFER:   ((OfferViewHolder  )holder).update((PremiumPageUtil.PremiumOfferBox)box); break;
    }
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView)
  {
    super.onAttachedToRecyclerView(recyclerView);
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView)
  {
    super.onDetachedFromRecyclerView(recyclerView);
  }

  @Override
  public int getItemCount()
  {
    // With an active payment subscription, the page is reduced to two rows whatever the number of
    // boxes.
    if(hasPurchase())
      return 2;
    else
      return boxes.size();
  }

  @Override
  public int getItemViewType(int position)
  {
    if(hasPurchase())
    {
      if(position == 0)
        return VIEW_TYPE_INFO;
      else
        return VIEW_TYPE_SPECIAL;
    }
    else
    {
      // Boxes with showBox false still take a row, inflated from a separate placeholder layout, so
      // the display positions of the other boxes stay unchanged.
      final boolean showBox    = boxes.get( mapAdapterPositionToListPosition(position)).showBox;
      if(!showBox)
      {
        return VIEW_TYPE_NOT_SHOWING;
  }

      // The box name decides the row type: both price boxes become offers, the subscriber and
      // coupon boxes become question rows, and a name not listed gets the unknown type.
      switch (boxes.get( mapAdapterPositionToListPosition(position)).name)
    {
        case "year_box":  return VIEW_TYPE_OFFER;
        case "month_box": return VIEW_TYPE_OFFER;
        case "abo_box":   return VIEW_TYPE_QUESTION;
      case "coupon_box":return VIEW_TYPE_QUESTION;
        case "special_box":return VIEW_TYPE_SPECIAL;
        case "info_box":  return VIEW_TYPE_INFO;
        case "abo_link_box":return VIEW_TYPE_LINK;
        default: return  VIEW_TYPE_UNKNOW;
    }
    }
  }




  private boolean hasPurchase()
  {
    return Application.getInstance().hasPaymentSubscription();
  }

  /**
   * Linear search for the box whose position field equals the adapter position. For example, boxes
   * at list indexes 0, 1 and 2 with positions 2, 0 and 1 map adapter position 0 to index 1. A
   * position at or beyond the list size, or one that no box claims, yields the last index.
   */
  private int mapAdapterPositionToListPosition(final int adapterPosition)
  {
    if (adapterPosition < boxes.size())
    {
      for (int i = 0; i < boxes.size(); i++)
      {
        if (boxes.get(i).position == adapterPosition)
        {
          return i;
        }
      }
    }

    return boxes.size() - 1;
  }



  /**
   * Plain holder for the unknown and not-showing rows and base of all others; it binds only the
   * headline, and the null check lets layouts omit one.
   */
  public static class BaseViewHolder extends RecyclerView.ViewHolder
  {
    TextView headlineTextView;

    public BaseViewHolder(@NonNull View itemView)
    {
      super(itemView);

      headlineTextView = itemView.findViewById(R.id.subscribe_headline);
    }

    void update(@NonNull PremiumPageUtil.PremiumBox box)
    {
      if(headlineTextView != null)
      {
        headlineTextView.setText(box.headline);
      }
    }
  }

  private class InfoViewHolder extends BaseViewHolder
  {
    RecyclerView sublineRecyclerView;

    public InfoViewHolder(@NonNull View itemView)
    {
      super(itemView);
      sublineRecyclerView =  itemView.findViewById(R.id.subscribe_recyclerview);
    }

    /**
     * A new StringAdapter is attached on every bind, giving one row per entry of the box's subline
     * list.
     */
    void update(@NonNull PremiumPageUtil.PremiumInfoBox box)
    {
      super.update(box);

      StringAdapter adapter = new StringAdapter(box.sublineArray);
      sublineRecyclerView.setAdapter(adapter);

    }
  }

  private class SpecialViewHolder extends OfferViewHolder
  {
    TextView subline1TextView;
    TextView subline2TextView;
    TextView subline3TextView;
    TextView paidTextView;
    ImageView backgroundImageView;
    ImageView stoererImageView;

    public SpecialViewHolder(@NonNull View itemView)
    {
      super(itemView);
      subline1TextView = itemView.findViewById(R.id.subscribe_subline1);
      subline2TextView = itemView.findViewById(R.id.subscribe_subline2);
      subline3TextView = itemView.findViewById(R.id.subscribe_subline3);
      paidTextView     = itemView.findViewById(R.id.subscribe_active);
      backgroundImageView = itemView.findViewById(de.gong.base.R.id.image);
      stoererImageView = itemView.findViewById(R.id.subscribe_stoerer);
    }

    void update(@NonNull PremiumPageUtil.PremiumSpecialBox box)
    {
      super.update(box);

      if(subline1TextView != null)
      {
        subline1TextView.setText(box.subline1);
      }
      if(subline2TextView != null)
      {
        subline2TextView.setText(box.subline2);
      }
      if(subline3TextView != null)
      {
        subline3TextView.setText(box.subline3);
      }

      if (backgroundImageView != null)
      {
        final Picasso picasso = Picasso.get();
        if(box.imageUrl != null && !box.imageUrl.isEmpty())
        {
          picasso.load(box.imageUrl).noFade().into(backgroundImageView);
        }
      }

      // The purchase state decides the badge image and which of the subscribe button and the paid
      // text is visible. Both branches set both views, since a recycled holder may carry the other
      // state.
      if(hasPurchase())
      {
        if (stoererImageView != null)
        {
          final Picasso picasso = Picasso.get();
          PremiumPageUtil.Stoerer stoerer = AppConfig.getStoerer();
          // An empty or null image URL loads nothing, leaving whatever image the view already
          // shows.
          if(stoerer.activeImageUrl != null && !(stoerer.activeImageUrl.isEmpty()))
          {
            picasso.load(stoerer.activeImageUrl).noFade().into(stoererImageView);
          }
        }

        if(subscribtBtn != null)
        {
          subscribtBtn.setVisibility(View.GONE);
        }
        if(paidTextView != null)
        {
          paidTextView.setVisibility(View.VISIBLE);
          paidTextView.setText(box.paidText);
        }
      }
      else
      {
        if (stoererImageView != null)
        {
          final Picasso picasso = Picasso.get();
          PremiumPageUtil.Stoerer stoerer = AppConfig.getStoerer();
          if(stoerer.imageUrl != null && !(stoerer.imageUrl.isEmpty()))
          {
            picasso.load(stoerer.imageUrl).noFade().into(stoererImageView);
          }
  }

  if (paidTextView != null)
  {
    paidTextView.setVisibility(View.GONE);
  }

  if (subscribtBtn != null)
  {
    subscribtBtn.setVisibility(View.VISIBLE);
  }
      }
    }
  }

  private class OfferViewHolder extends BaseViewHolder
  {
    TextView subscribtBtn;

    public OfferViewHolder(@NonNull View itemView)
    {
      super(itemView);
      subscribtBtn = itemView.findViewById(R.id.subscribe_btn);
    }

    /**
     * Button text and click action come from the box. The name is checked at click time: month,
     * year and special boxes start a purchase with their product, the subscription-link box opens
     * the website, and any other name does nothing.
     */
    void update(@NonNull PremiumPageUtil.PremiumOfferBox box)
    {
      super.update(box);

      if(subscribtBtn != null)
      {
        subscribtBtn.setText(box.btnText);
        subscribtBtn.setOnClickListener( v-> {
          if(
                  box.name.equals("month_box")
               || box.name.equals("year_box")
               || box.name.equals("special_box")

                  )
          {
            mListener.onPurchaseClicked(v, box.product);
          }
          else if (box.name.equals("abo_link_box"))
          {
            mListener.onGotoSubscriptionWebsite(v);
          }


        });
      }
    }
  }

  private class QuestionViewHolder extends OfferViewHolder
  {
    TextView questionTextView;
    EditText inputView;

    public QuestionViewHolder(@NonNull View itemView)
    {
      super(itemView);
      questionTextView = itemView.findViewById(R.id.subscribe_abo_question);
      inputView         = itemView.findViewById(R.id.subscribe_input);
    }

    public void update(@NonNull PremiumPageUtil.PremiumQuestionBox box)
    {
      // The parent update installs the offer text and click handler; the code below overwrites
      // both with the text-field button text and the submit handler.
      super.update(box);

      if(subscribtBtn != null)
      {
        subscribtBtn.setText(box.textfieldBtnText);
        subscribtBtn.setOnClickListener(v -> {
          if (box.name.equals("abo_box"))
          {
            // The input is read when the button is pressed, so the callback gets what the user
            // typed, not the text present at bind time.
            mListener.onSubscriberSubmit(inputView.getText());
          }
          else if (box.name.equals("coupon_box"))
          {
            mListener.onCouponSubmit(inputView.getText());
          }
        });
      }

      if(questionTextView != null)
      {
        // An empty question hides the view; a non-empty one only sets the text.
        if(box.aboQuestion.isEmpty())
        {
          questionTextView.setVisibility(View.GONE);
        }
        else
        {
          questionTextView.setText(box.aboQuestion);
        }
      }

      if(inputView != null)
      {
        inputView.setHint( box.placeholderText);
      }
    }
  }

  private class StringAdapter extends RecyclerView.Adapter<StringAdapter.ViewHolder>
  {
    List<String> sublines;

    public StringAdapter(List<String> sublines)
    {
      this.sublines = sublines;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      return new ViewHolder (LayoutInflater.from(parent.getContext()).inflate(R.layout.subframe_subscription_info_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
      holder.update(sublines.get(position));
    }

    @Override
    public int getItemCount()
    {
      return sublines.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder
    {
      TextView lineTextView;
      public ViewHolder(@NonNull View itemView)
      {
        super(itemView);
        // Only a root view that is itself a TextView gets bound; with any other root the rows stay
        // blank.
        if(itemView instanceof TextView)
          this.lineTextView = (TextView) itemView;
      }

      public void update(String line)
      {
        if (lineTextView!=null)
          lineTextView.setText(line);
      }
    }

  }
}
