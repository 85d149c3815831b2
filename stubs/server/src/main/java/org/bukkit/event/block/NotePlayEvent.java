// Stand-in for the game server's plug-in API: a note block plays.
package org.bukkit.event.block;

import org.bukkit.Note;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class NotePlayEvent extends BlockEvent implements Cancellable {
    private final Note note;

    public NotePlayEvent(Block block, Note note) {
        super(block);
        this.note = note;
    }

    public Note getNote() { return note; }
}
