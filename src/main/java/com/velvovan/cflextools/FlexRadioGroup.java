package com.velvovan.cflextools;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.google.android.flexbox.FlexboxLayout;

/**
 * A FlexboxLayout to capture multiple RadioButton.
 *
 * RadioButtons are expected to have unique ids, and within a FlexRadioGroup,
 * they can be checked mutually exclusively.
 *
 * @see FlexboxLayout to investigate how these RadioButton are placed
 */
public class FlexRadioGroup extends FlexboxLayout
{

	public interface CheckedChangeCallback
	{
		void onCheckedChanged2(FlexRadioGroup rg, @IdRes int checkedId);
	}

	private int checkedId = View.NO_ID;

	private CheckedChangeCallback checkedChangeCallback;
	private CompoundButton.OnCheckedChangeListener checkedChangeListener;
	private HierarchyChangeProxy hierarchyProxy;

	public FlexRadioGroup(Context context)
	{
		super(context);
		initListeners();
	}

	public FlexRadioGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// parse attrs from xml
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlexRadioGroup);
		// Children are not inflated yet, so the id is only remembered here and applied in
		// onFinishInflate.
		int checkedBtnId = a.getResourceId(R.styleable.FlexRadioGroup_checkedButton, View.NO_ID);
		if(checkedBtnId != View.NO_ID)
		{
			checkedId = checkedBtnId;
		}

		a.recycle();
		initListeners();
	}

	private void initListeners()
	{
		checkedChangeListener = new RadioCheckedListener();
		hierarchyProxy = new HierarchyChangeProxy();
		super.setOnHierarchyChangeListener(hierarchyProxy);
	}

	// we override set Hierarchy Change Listener in order to preserve our own listener
	@Override
	public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener)
	{
		hierarchyProxy.delegate = listener;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// should check now remember checkedId
		if(checkedId != View.NO_ID)
		{
			// The flag stops RadioCheckedListener from treating this as a click. setCheckedId then
			// fires the callback once.
			suppressCallback = true;
			setButtonChecked(checkedId, true);
			suppressCallback = false;
			setCheckedId(checkedId);
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		if(child instanceof RadioButton)
		{
			RadioButton rb = (RadioButton) child;
			if(rb.isChecked())
			{
				// Unchecking the previous button must not re-enter the checked listener, which
				// would record the wrong id.
				suppressCallback = true;
				// if a button is already checked, uncheck it
				if (checkedId != View.NO_ID)
				{
					setButtonChecked(checkedId, false);
				}

				suppressCallback = false;
				// An id is given here already, so that the group records the button and not no-id.
				if(rb.getId() == View.NO_ID)
				{
					rb.setId(View.generateViewId());
				}
				// set anyway
				setCheckedId(rb.getId());
			}
		}
		// The listener is attached during this call by HierarchyChangeProxy, after the child is
		// already checked, so its initial state raises no listener event.
		super.addView(child, index, params);
	}

	// set button to Checked;
	private void setButtonChecked(int id, boolean checked)
	{
		View rb = findViewById(id);
		// Missing ids and views that are not RadioButtons are ignored.
		if(rb == null) return;
		if(rb instanceof RadioButton)
		{
			((RadioButton) rb).setChecked(checked);
		}
	}

	private void setCheckedId(@IdRes int id)
	{
		checkedId = id;
		if(checkedChangeCallback != null)
		{
			checkedChangeCallback.onCheckedChanged2(this, checkedId);
		}
	}

	/**
	 * @return the id of currently checked sub radio button
	 */
	public @IdRes int getCheckedRadioButtonId()
	{
		return checkedId;
	}

	/**
	 * set a callback to listen checked change on sub radio buttons.
	 *
	 * @param callback the call back to be set
	 */
	public void setOnCheckedChangeListener(CheckedChangeCallback callback)
	{
		this.checkedChangeCallback = callback;
	}

	/**
	 * While true, check changes made by this class itself are not handled as user input.
	 */
	private boolean suppressCallback = false;
	private class RadioCheckedListener implements CompoundButton.OnCheckedChangeListener
	{

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// uncheck previous button
			if(!suppressCallback)
			{
				// prepare
				suppressCallback = true;
				// Runs for unchecks as well as checks; an uncheck leaves no button checked. The
				// nested uncheck below is muted by the flag.
				if (checkedId != View.NO_ID)
				{
					setButtonChecked(checkedId, false);
				}
				// now callback
				suppressCallback = false;
				setCheckedId(isChecked ? buttonView.getId() : View.NO_ID);
			}
		}
	}

	private class HierarchyChangeProxy implements OnHierarchyChangeListener
	{

		OnHierarchyChangeListener delegate;
		@Override
		public void onChildViewAdded(View parent, View child)
		{
			if(parent == FlexRadioGroup.this && child instanceof RadioButton)
			{
				if(child.getId() == View.NO_ID)
				{
					// A generated id lets setButtonChecked find this button later through
					// findViewById.
					child.setId(View.generateViewId());
				}
				((RadioButton) child).setOnCheckedChangeListener(checkedChangeListener);
			}

			if(delegate != null)
			{
				delegate.onChildViewAdded(parent, child);
			}
		}

		@Override
		public void onChildViewRemoved(View parent, View child)
		{
			// Detaching keeps a removed button from still updating this group's checkedId.
			if(parent == FlexRadioGroup.this && child instanceof RadioButton)
			{
				((RadioButton) child).setOnCheckedChangeListener(null);
			}
			if(delegate != null)
			{
				delegate.onChildViewRemoved(parent, child);
			}
		}
	}
}
