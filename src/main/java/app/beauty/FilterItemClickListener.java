/*
 * Handles a tap on a filter item: it sets the static BeautyEditor.busy flag, lets the adapter
 * record the selection, then applies the matching effect to the preview.
 */
package app.beauty;

import android.view.View;
import android.widget.AdapterView;

import com.prinotra.android.BestieCam.BeautyEditor;

public class FilterItemClickListener implements AdapterView.OnItemClickListener
{
	public final BeautyEditor.EditorItemHost host;
	public final FilterAdapter callback;

	public FilterItemClickListener( BeautyEditor.EditorItemHost host, FilterAdapter callback )
	{
		this.host = host;
		this.callback = callback;
	}

	@Override
	public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
	{

        BeautyEditor.busy = true;
		callback.selectItem( position, view );

        BeautyEditor editor = host.editor;
        // position indexes effectItems directly, so that list must follow the adapter's order.
        editor.previewView.applyEffect(editor.effectItems.get(position));
    }
}
