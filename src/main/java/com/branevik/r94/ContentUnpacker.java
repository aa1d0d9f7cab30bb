/*
 * Copies the asset directories named in PACKS into a folder on disk and reports through Progress
 * on the calling thread. unpack first checks that each pack exists among the assets. It then
 * returns at once if the stamp file shows an earlier full copy, and otherwise walks each pack with
 * copyTree and copyFile and writes the stamp last. done lets a caller skip the work without
 * starting it.
 */
package com.branevik.r94;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Copies the directories packed under assets out to real files, once.
public class ContentUnpacker
{
    private static final String TAG = "r94";

    // Marks a finished unpack.
    private static final String STAMP = ".unpacked-2.0.0";

    private static final String[] PACKS = {"content", "platformcontent"};

    public interface Progress
    {
        /**
         * done is the zero-based index of the pack about to be copied, and of is the number of
         * packs.
         */
        void step(String pack, int done, int of);

        void ready(File root);

        void failed(String why);
    }

    private final Context mContext;

    private final File mRoot;

    public ContentUnpacker(Context context, File root)
    {
        mContext = context;
        mRoot = root;
    }

    public File root()
    {
        return mRoot;
    }

    /**
     * True only when the stamp exists as a regular file under the root.
     */
    public boolean done()
    {
        return new File(mRoot, STAMP).isFile();
    }

    public void unpack(Progress progress)
    {
        AssetManager assets = mContext.getAssets();

        try
        {
            // A build without the content is a build that cannot play.  Say
            // so, rather than unpacking nothing and failing later.
            for (String pack : PACKS)
            {
                // AssetManager.list gives an empty array for a missing path, so an empty or
                // missing pack both count as absent.
                String[] entries = assets.list(pack);

                if (entries == null || entries.length == 0)
                {
                    progress.failed(pack + " is not in the app");
                    return;
                }
            }

            if (done())
            {
                progress.ready(mRoot);
                return;
            }

            int done = 0;

            for (String pack : PACKS)
            {
                // Reported before each copy, so with two packs the calls are (content, 0, 2), then
                // (platformcontent, 1, 2).
                progress.step(pack, done++, PACKS.length);
                // Files already present are overwritten, because FileOutputStream truncates them.
                copyTree(assets, pack, new File(mRoot, pack));
            }

            // Written last, so a copy that died half way does not look done.
            new FileOutputStream(new File(mRoot, STAMP)).close();

            progress.ready(mRoot);
        }
        catch (IOException e)
        {
            Log.e(TAG, "unpacking failed", e);
            // Only IOException is caught, and any other exception reaches the caller's thread.
            progress.failed(e.getMessage() == null ? "the copy failed" : e.getMessage());
        }
    }

    /**
     * Recurses by asset path, so "content/a/b.png" ends up at root/content/a/b.png.
     */
    private void copyTree(AssetManager assets, String what, File to) throws IOException
    {
        String[] children = assets.list(what);

        if (children == null || children.length == 0)
        {
            // A file, or something without children.
            copyFile(assets, what, to);
            return;
        }

        // An existing directory is reused, and mkdirs also creates any missing parents.
        if (to.isDirectory() == false && to.mkdirs() == false)
            throw new IOException("could not make " + to);

        for (String child : children)
            copyTree(assets, what + "/" + child, new File(to, child));
    }

    private void copyFile(AssetManager assets, String what, File to) throws IOException
    {
        File parent = to.getParentFile();

        if (parent != null && parent.isDirectory() == false && parent.mkdirs() == false)
            throw new IOException("could not make " + parent);

        byte[] buffer = new byte[16384];

        // Both streams close when the block ends, even when the copy throws.
        try (InputStream stream = assets.open(what);
             FileOutputStream output = new FileOutputStream(to))
        {
            int count;

            // read returns -1 at the end of the stream, which stops the loop.
            while ((count = stream.read(buffer)) > 0)
            {
                output.write(buffer, 0, count);
            }
        }
    }
}
