/*
 * Lets the user pick, add, rename and remove book classifies from a list shown in a mask over the
 * activity's content. The mask, list and editor are built on the first click and reused. Each
 * click reloads the classifies, resets the editor to add mode and shows the mask. The classifies
 * list and the ListView positions line up: the default classify sits at index 0 and the list's
 * header row takes position 0, while the adapter holds only the user's classifies. A pick stores
 * its uuid as current and tells the listener, which then takes over hiding the mask.
 */
package com.belvoro.capitallib.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.elnoren.core.widget.MaskView;
import com.elnoren.other.dao.IClassifyDao;
import com.elnoren.other.dao.IShelfDao;
import com.elnoren.other.document.Classify;
import com.google.inject.Inject;
import com.belvoro.capitallib.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectorProvider;

/**
 * The shelf's classify button. It shows the classify list in a mask over the screen: the default
 * classify first, then the user's. A click picks one; a long press edits it (rename, remove);
 * the editor below the list adds one. Books of a removed classify go back to the default.
 */
public class ClassifyButton extends Button implements View.OnClickListener {

	/**
	 * Told when a classify is picked, together with this button, and after a classify is removed.
	 */
	public interface OnItemListener {
		void onSelected(Classify c, ClassifyButton button);

		void onRemove(Classify c);
	}

	@Inject
	private IClassifyDao classifyDao;
	@Inject
	private IShelfDao shelfDao;
	private OnItemListener listener;
	private MaskView maskView;
	private ListView list;
	private EditText editor;
	private View addBtn, saveBtn, delBtn;
	private final List<Classify> classifies = new ArrayList<Classify>();
	/**
	 * The classify the editor renames or removes; null while adding.
	 */
	private Classify editing;
	/**
	 * uuid of the picked classify, null for the default one. Rename and remove compare against it
	 * to update the button text.
	 */
	private String current;

	public ClassifyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fields are injected only when the context can provide an injector; otherwise both DAOs
		// stay null.
		if (context instanceof InjectorProvider)
			((InjectorProvider) context).getInjector().injectMembers(this);
		setOnClickListener(this);
	}

	public void setOnItemListener(OnItemListener listener) {
		this.listener = listener;
	}

	public void onClick(View v) {
		getMaskView();
		refresh();
		edit(null);
		maskView.show(null);
	}

	public MaskView getMaskView() {
		if (maskView == null) {
			// The mask is added to the activity's content frame so that it lies over the screen's
			// content.
			ViewGroup root = (ViewGroup) getRootView().findViewById(android.R.id.content);
			LayoutInflater inflater = LayoutInflater.from(getContext());
			maskView = (MaskView) inflater.inflate(R.layout.classify_mask, root, false);
			maskView.setVisibility(View.GONE);
			root.addView(maskView);
			list = (ListView) maskView.findViewById(R.id.classifylist);
			list.addHeaderView(inflater.inflate(R.layout.classify_editor_default, list, false));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					select(classifies.get(position));
				}
			});
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The header, which is the default classify, cannot be edited; returning false
					// leaves the long press unhandled.
					if (position == 0)
						return false;
					edit(classifies.get(position));
					return true;
				}
			});
			editor = (EditText) maskView.findViewById(R.id.editor);
			addBtn = maskView.findViewById(R.id.addBtn);
			saveBtn = maskView.findViewById(R.id.saveBtn);
			delBtn = maskView.findViewById(R.id.del_btn);
			addBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					add();
				}
			});
			saveBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					rename();
				}
			});
			delBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					confirmRemove(editing);
				}
			});
		}
		return maskView;
	}

	/** Reads the classifies again; item 0 is the default one (uuid null). */
	private void refresh() {
		classifies.clear();
		Classify def = new Classify();
		def.name = getContext().getString(R.string.default_book_classify);
		classifies.add(def);
		classifies.addAll(classifyDao.getCatalogs());
		List<String> names = new ArrayList<String>();
		// Only the user's classifies go to the adapter; the header shows the default one.
		for (Classify c : classifies.subList(1, classifies.size()))
			names.add(c.name);
		list.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.classify, R.id.text, names));
	}

	/** Puts the editor in rename mode for c, or in add mode for null. */
	private void edit(Classify c) {
		editing = c;
		editor.setText(c == null ? "" : c.name);
		addBtn.setVisibility(c == null ? View.VISIBLE : View.GONE);
		saveBtn.setVisibility(c == null ? View.GONE : View.VISIBLE);
		delBtn.setVisibility(c == null ? View.GONE : View.VISIBLE);
	}

	private void select(Classify c) {
		current = c.uuid;
		setText(c.name);
		if (listener != null)
			listener.onSelected(c, this);
		else
			maskView.hide(null);
	}

	private String editorText() {
		// Surrounding spaces are trimmed. An empty name shows a tip and yields null, so add and
		// rename then do nothing.
		String name = editor.getText().toString().trim();
		if (name.length() == 0)
			Toast.makeText(getContext(), R.string.add_classify_tip, Toast.LENGTH_SHORT).show();
		return name.length() == 0 ? null : name;
	}

	private void add() {
		String name = editorText();
		if (name != null) {
			Classify c = new Classify();
			c.name = name;
			// The list is read again after the write so that it shows what the DAO stored.
			classifyDao.insertIfNotExist(c);
			refresh();
			edit(null);
		}
	}

	private void rename() {
		String name = editorText();
		if (name != null) {
			classifyDao.update(editing.uuid, name);
			// If the renamed classify is the picked one, the button text follows the new name.
			if (editing.uuid.equals(current))
				setText(name);
			refresh();
			edit(null);
		}
	}

	private void confirmRemove(final Classify c) {
		Activity activity = (Activity) getContext();
		// An activity embedded in another uses its parent as the dialog's context.
		new AlertDialog.Builder(activity.getParent() == null ? activity : activity.getParent())
				.setTitle(R.string.warning).setMessage(R.string.del_classify_tip)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						remove(c);
					}
				}).setNegativeButton(R.string.no, null).create().show();
	}

	private void remove(Classify c) {
		classifyDao.delete(c.uuid);
		// Books of the removed classify move to the default classify (null) before the button and
		// the listener are updated.
		shelfDao.changeClassify(c.uuid, null);
		if (c.uuid.equals(current)) {
			current = null;
			setText(R.string.default_book_classify);
		}
		if (listener != null)
			listener.onRemove(c);
		refresh();
		edit(null);
	}
}
