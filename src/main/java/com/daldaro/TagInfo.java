package com.daldaro;

/**
 * The statistics that a stream's tag request found.
 */
class TagInfo extends StreamMetadata {
}
