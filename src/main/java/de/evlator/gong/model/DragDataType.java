package de.evlator.gong.model;

/** Marks the kind of data a drag in the channel editor carries. */
public interface DragDataType {
}
