package host;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Host shadow (Robolectric): Robolectric's MediaPlayer plays only the data sources a test has
 * registered with their length, and refuses every other one. On a device the player reads the
 * length from the media itself. Here a path or http URL set as data source that is not registered
 * is read as a device would: when it answers with audio the JDK can read (e.g. the stand-in
 * server's WAV files), it is registered with that length; otherwise it stays refused.
 */
@Implements(MediaPlayer.class)
public class MediaDurationShadow extends ShadowMediaPlayer {

	@Implementation
	@Override
	protected void setDataSource(String path) throws IOException {
		DataSource source = DataSource.toDataSource(path);
		if (getMediaInfo(source) == null) {
			try {
				AudioFileFormat format = path.startsWith("http://") || path.startsWith("https://")
						? AudioSystem.getAudioFileFormat(new URL(path))
						: AudioSystem.getAudioFileFormat(new File(path));
				long ms = (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
				addMediaInfo(source, new MediaInfo((int) ms, 0));
			} catch (Exception e) {
				// not media that can be read: refused below, as Robolectric refuses it
			}
		}
		super.setDataSource(path);
	}
}
