/*
 * Shows the words of one glossary page, picked by a scanned code such as "sins_en_042", and plays
 * recordings of words and example sentences. load checks the code, fetches the page's entries from
 * DataBase and wires the ListView, its adapter and its touch and click listeners. Tapping a row
 * plays that word, expands its examples and highlights it. Tapping an example plays the sentence.
 * Sound data comes from a Storage opened on a worker thread the first time a sound is requested,
 * with a progress dialog shown until afterSmpakOpen plays the pending file. Back reopens the
 * scanner, and a successful scan reloads the list with the new code.
 */
package pl.elnefen.sins;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.util.List;

import pl.elnefen.dictionary.R;
import pl.elnefen.sins.db.DataBase;
import pl.elnefen.sins.db.DataBase.Entry;
import pl.elnefen.sins.smpak.Storage;

/** Main activity displaying words from one page of glossary.
 */
public final class WordsListActivity extends Activity implements MediaPlayer.OnCompletionListener, View.OnClickListener {
	static final int DIALOG_PROGRESS_ID = 0;
	/**
	 * Matches "sins_", two word characters for the language, an underscore and three digits for
	 * the page. The fixed layout is what lets load cut the code at indices 5, 7 and 8.
	 */
	private static final String REGEX_MATCHER = "sins_\\w\\w_\\d\\d\\d";
	/**
	 * Milliseconds a tapped example stays highlighted before clsExampleBackground restores its
	 * normal background.
	 */
	private static final int EXAMPLE_HIGHLIGHTS_TIMEOUT = 500;

	private List<Entry> entries;
	private DataBase db = null;

	/**
	 * The highlighted row layout and the expanded examples panel. At most one of each is active,
	 * so a new selection must undo the previous one.
	 */
	private View lastItem = null;
	private View lastExamples = null;
	private ListView lv = null;

	private MediaPlayer mediaPlayer;
	private Storage storage = null;

	/**
	 * Created with the activity on the main thread, so its messages are handled there. msg.obj is
	 * the example view whose highlight onClick set.
	 */
	private Handler clsExampleBackground = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			View v = (View) msg.obj;
			v.setBackgroundResource(R.color.background_example);
		}
	};

	private ProgressDialog dialog = null;
	private String currentMp3 = null;
	/**
	 * Runs on the main thread once the worker in initSound has the storage. By then mediaPlayer is
	 * non-null, so playSound takes its playback branch for the file that was requested first.
	 */
	private Handler afterSmpakOpen = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            playSound ( msg.obj.toString () );
            dismissDialog(WordsListActivity.DIALOG_PROGRESS_ID);
        }
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys then adjust the same stream the MediaPlayer uses.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The window feature must be requested before setContentView, or the framework rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.words_lists);

		// load calls matches on this value, so the launching intent must supply the "code" extra.
		String code = getIntent().getStringExtra("code");

		load(code);
	}

	private void load(String code) {
		// An invalid code shows a dialog whose OK finishes the activity.
		if (!code.matches(REGEX_MATCHER)) {
			showBadCodeMsg(code);
			return;
		}

		// For "sins_en_042", lang is "en" and pageNumber is "042", which parseInt turns into 42.
		String lang = code.substring(5, 7);
		String pageNumber = code.substring(8);

		db = new DataBase();

		// getLangId yields 0 when the language is not found exactly once. An unknown language then
		// gives no entries and ends in the bad-code dialog.
		int langId = db.getLangId(lang);
		int pageNum = Integer.parseInt(pageNumber);

		entries = db.getWordsForPage(pageNum, langId);

		// getWordsForPage returns null rather than an empty list when the page has no rows, so
		// both cases are checked.
		if (entries == null || entries.size() == 0) {
			showBadCodeMsg(code);
			return;
		}

		lv = findViewById(R.id.ListView);
		lv.setAdapter(new WordsListAdapter(this, R.layout.word_list_item, entries));
		// Any touch on the list clears the current highlight. Returning false leaves the event to
		// the ListView, so item clicks still fire.
		lv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (lastItem != null) {
					lastItem.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The word is replayed on every click, including a repeat click on the already
				// expanded row.
				Entry e = entries.get(position);
				playWordNum(e.recNum);
				View ev = view.findViewById(R.id.layoutExamples);
				// Only a different row swaps the expanded panel and the highlight, so at most one
				// row shows its examples.
				if (ev != lastExamples) {
					if (lastExamples != null) {
						lastExamples.setVisibility(View.GONE);
					}
					lastExamples = ev;
					lastExamples.setVisibility(View.VISIBLE);
					if (lastItem != null) {
						lastItem.setBackgroundColor(Color.TRANSPARENT);
					}
					lastItem = view.findViewById(R.id.layoutItem);
					lastItem.setBackgroundResource(R.drawable.item_gradient);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back opens the ZXing scanner with request code 0 instead of leaving, and history saving
		// is turned off.
		Intent intent = new Intent(this, CaptureActivity.class);
		intent.setAction("com.google.zxing.client.android.SCAN");
		intent.putExtra("SAVE_HISTORY", false);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful scan reloads the list with the scanned code. A cancelled scan closes the
		// activity.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String contents = data.getStringExtra("SCAN_RESULT");
				load(contents);
			} else {
				Log.d("TAG", "RESULT_CANCELED");
				finish();
			}
		}
	}

	/**
	 * OK closes the activity, so the user is not left on an empty list.
	 */
	private void showBadCodeMsg(String code) {
		DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

		(new AlertDialog.Builder(this)).setPositiveButton("Ok", okHandler).setTitle(R.string.app_name).setMessage(R.string.code_not_found).show();
	}

	/**
	 * Unlike showBadCodeMsg, OK only dismisses the dialog and playback errors keep the activity
	 * open.
	 */
	private void showMsg(int msgId) {
		(new AlertDialog.Builder(this)).setPositiveButton("Ok", null).setTitle(R.string.app_name).setMessage(msgId).show();
	}

	/**
	 * Handles taps on the example layouts. Their tag is the example's record number, set in
	 * getView. The highlight is undone 500 ms later through the delayed message.
	 */
	@Override
	public void onClick(View v) {
		v.setBackgroundResource(R.drawable.item_gradient);
		Message m = new Message();
		m.obj = v;
		clsExampleBackground.sendMessageDelayed(m, EXAMPLE_HIGHLIGHTS_TIMEOUT);
		playExampleNum(v.getTag().toString());
	}

	/**
	 * Reuses recycled row views and caches each Entry's Spanned texts on the Entry itself, so
	 * Html.fromHtml runs once per field per entry however often rows scroll back.
	 */
	private class WordsListAdapter extends ArrayAdapter<Entry> {
		private List<Entry> entries;
		private Context context;

		public WordsListAdapter(Context context, int textViewResourceId, List<Entry> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.entries = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.word_list_item, null);
			}
			Entry e = entries.get(position);

			TextView tv;

			tv = v.findViewById(R.id.TextView);
			// With text "dom", part of speech "n" and translation "house", the row reads "dom
			// <i>(n)</i><small> - house</small>". A blank part of speech uses the second pattern
			// without the brackets.
			if (e.cachedText == null) {
				if (e.partOfSpeech != null && e.partOfSpeech.trim().length() != 0) {
					e.cachedText = Html.fromHtml(String.format("%s <i>(%s)</i><small> - %s</small>", e.text, e.partOfSpeech, e.translation));
				} else {
					e.cachedText = Html.fromHtml(String.format("%s<small>  - %s</small>", e.text, e.translation));
				}
			}

			tv.setText(e.cachedText);

			tv = v.findViewById(R.id.textExample1);

			if (e.cachedExample1 == null) {
				e.cachedExample1 = Html.fromHtml(e.example1);
			}
			tv.setText(e.cachedExample1);

			tv = v.findViewById(R.id.textExample1Translation);
			if (e.cachedExample1translation == null) {
				e.cachedExample1translation = Html.fromHtml(e.example1translation);
			}
			tv.setText(e.cachedExample1translation);

			tv = v.findViewById(R.id.textExample2);
			if (e.cachedExample2 == null) {
				e.cachedExample2 = Html.fromHtml(e.example2);
			}
			tv.setText(e.cachedExample2);

			tv = v.findViewById(R.id.textExample2Translation);
			if (e.cachedExample2translation == null) {
				e.cachedExample2translation = Html.fromHtml(e.example2translation);
			}
			tv.setText(e.cachedExample2translation);

			LinearLayout ll = v.findViewById(R.id.layoutExample1);
			// Recycled rows may have shown another entry, so tags and listeners are rebound on
			// every call.
			ll.setTag(e.example1Num);
			ll.setOnClickListener(WordsListActivity.this);

			ll = v.findViewById(R.id.layoutExample2);
			ll.setTag(e.example2Num);
			ll.setOnClickListener(WordsListActivity.this);

			return v;
		}
	}

	/**
	 * A single ProgressDialog is built and reused for every loading phase.
	 */
	@SuppressWarnings("deprecation")
    @Override
	protected Dialog onCreateDialog(int id) {
		if(id == DIALOG_PROGRESS_ID) {
			if (dialog == null) {
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.loading_sounds));
			}
			return  dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Only the first call does anything. It creates the player and starts loading storage, and the
	 * requested file is played later by afterSmpakOpen, not here.
	 */
	private void initSound(final String fileName) {
		if (mediaPlayer == null) {
			showDialog(DIALOG_PROGRESS_ID);

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			mediaPlayer.setOnCompletionListener(this);

			/*
			Open the Smpak storage in a new thread, so we can show a dialog meanwhile;
			the sound is played once the storage is ready.
			 */
			Thread loadingThread = new Thread(new Runnable() {
                public void run() {
                    Message msg = new Message();
                    msg.obj = fileName;

                    // storage is written on this worker thread and read on the main thread only
                    // after the message is handled.
                    storage = MyApp.getApp().getStorage();
                    afterSmpakOpen.sendMessage(msg);
                }
			});
			loadingThread.start();
		}
	}

	/**
	 * Playback reads an unpacked temporary file, which is removed once it finishes.
	 */
	public void onCompletion(MediaPlayer mp) {
		new File(currentMp3).delete();
	}


	/**
	 * Returns true only when playback actually started. The first call always returns false
	 * because it only begins loading the storage.
	 */
	private boolean playSound(String fileName) {
		boolean success = false;

		if (mediaPlayer == null) {
			initSound(fileName);
		} else {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.setOnCompletionListener(null);
				mediaPlayer.stop();
				mediaPlayer.setOnCompletionListener(this);
			}
            // If storage is missing, the empty path takes the same failure branch as a failed
            // unpack.
            currentMp3 = storage != null ? storage.getAsTempFile(fileName) : "";
			// An empty path means unpacking failed, or the data file could not be opened.
			if (currentMp3.length() == 0) {
				showMsg(R.string.unpack_mp3_failed);
			} else {
				try {
					// reset returns the player to its idle state, which setDataSource requires
					// even after an earlier track.
					mediaPlayer.reset();
					mediaPlayer.setDataSource(currentMp3);
					mediaPlayer.prepare();
					mediaPlayer.start();
					success = true;
				} catch (Exception e) {
					(new File(currentMp3)).delete();
					showMsg(R.string.unpack_mp3_failed);
					Log.i(WordsListActivity.class.getCanonicalName(), String.valueOf(e.getMessage()));
				}
			}
		}
		return success;
	}

	private boolean playWordNum(String num) {
		// recNum "123" becomes "words/123.mp3" inside the storage.
		return playSound(String.format("words/%s.mp3", num));
	}

	private boolean playExampleNum(String num) {
		return playSound(String.format("sentence/%s.mp3", num));
	}

}
