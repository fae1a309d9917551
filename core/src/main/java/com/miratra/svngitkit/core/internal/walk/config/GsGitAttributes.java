/*
 * Keeps a lookup index over the lines of one gitattributes file that carry a rule, so the lines
 * that may apply to a path can be fetched without scanning every line. The index is a list of
 * Blocks, each covering a run of consecutive rule lines. A block of simple exact patterns is a
 * hash map from pattern to lines, and any other block is a plain list. IndexBuilder cuts lines
 * into blocks in file order, and getLinesByExactPath builds the index on first use and then
 * gathers map hits and whole list blocks in order. Once it is built, callers keep it in step with
 * the lines through removeLinesFromIndex and addLineToIndex, and both do nothing before the first
 * lookup.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.internal.GsAssert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class GsGitAttributes extends GsConfigAbstract {

    // Index blocks built from the lines of this gitattributes file
    private List<Block> index;

    public GsGitAttributes() {
        super();
    }

    public GsGitAttributes(String path) {
        super(path);
    }

    @NotNull
    public Iterable<GsLineAbstract> getLinesByExactPath(@NotNull String path, boolean invertPriority) {
        if (index == null) {
            // Built from the current lines; edits made after this must go through the index
            // methods below to stay consistent.
            index = buildIndex(lines);
        }

        List<GsLineAbstract> lines = new ArrayList<>();
        for (Block block : index) {
            block.addLinesToList(path, lines);
        }
        if (invertPriority) {
            Collections.reverse(lines);
        }
        return lines;
    }

    /**
     * Removes each given line from whichever block holds it and lowers that block's count. If the
     * index was never built there is nothing to update, because it will later be built from the
     * current lines. Emptied blocks stay in the list with zero records.
     */
    public void removeLinesFromIndex(Collection<GsLineAbstract> lines) {
        if (index == null) {
            return;
        }
        for (Block block : index) {
            block.removeLines(lines);
        }
    }

    /**
     * position is compared against block record counts, which count only lines with a rule.
     * lineToInsertAfter is the preceding line, or null at the start, and orders the line inside an
     * exact block's list for its pattern. The loop subtracts each block's count until the position
     * falls at the end of a block or inside it.
     */
    public void addLineToIndex(int insertPosition, GsLineAbstract line, GsLineAbstract lineToInsertAfter) {
        if (index == null) {
            return;
        }

        // Picks which kind of block may take the line; the line must have a non-null rule.
        final boolean simpleExactPattern = isSimpleExactPattern(line, line.getRule().getPattern());
        int position = insertPosition;
        int blockFirstLinePosition = 0;
        for (int i = 0; i < index.size(); i++) {
            Block block = index.get(i);
            // Position sits at the end of this block: the line joins this block, or the start of
            // the next block if that one is of the same kind, or else a new block between them.
            if (position == block.getRecordsCount()) { // Insert between blocks
                if (block.isBlockOfSimpleExactPatterns() == simpleExactPattern) {
                    block.insertLine(position, line, lineToInsertAfter);
                    return;
                } else if (i + 1 < index.size()) { // Not last block
                    Block nextBlock = index.get(i + 1);
                    if (nextBlock.isBlockOfSimpleExactPatterns() == simpleExactPattern) {
                        nextBlock.insertLine(0, line, lineToInsertAfter);
                        return;
                    } else {
                        // Neither neighbour is of the line's kind, so a one-line block goes
                        // between them.
                        IndexBuilder indexBuilder = new IndexBuilder();
                        indexBuilder.addLine(line);
                        index.addAll(i + 1, indexBuilder.build());
                        return;
                    }
                }
            } else if (position < block.getRecordsCount()) { // Insert inside block
                if (block.isBlockOfSimpleExactPatterns() == simpleExactPattern) {
                    block.insertLine(position, line, lineToInsertAfter);
                    return;
                } else if (position != 0) {
                    IndexBuilder indexBuilder = new IndexBuilder();
                    List<GsLineAbstract> allLines = getLines();
                    int recordPosition = 0;
                    for (GsLineAbstract lineToRebuild : allLines) {
                        // Rule-less lines such as comments are not records, which matches how
                        // blocks count.
                        if (lineToRebuild.getRule() == null) {
                            continue;
                        }
                        // Takes the old block's records plus one more, the newly inserted line, by
                        // record position.
                        if (recordPosition >= blockFirstLinePosition && recordPosition < blockFirstLinePosition + block.getRecordsCount() + 1) {
                            indexBuilder.addLine(lineToRebuild);
                        }
                        recordPosition++;
                    }
                    List<Block> rebuiltBlocks = indexBuilder.build();
                    // The old block is replaced by the two or three blocks the split produces.
                    index.remove(i);
                    index.addAll(i, rebuiltBlocks);
                    return;
                } else {
                    // For a later block, position 0 was already handled as the end of the previous
                    // block, so only the first block gets here, and the line becomes a new leading
                    // block.
                    if (i == 0) {
                        IndexBuilder indexBuilder = new IndexBuilder();
                        indexBuilder.addLine(line);
                        index.addAll(0, indexBuilder.build());
                        return;
                    } else {
                        // Dumps every config line into the failure message.
                        StringBuilder stringBuilder = new StringBuilder();
                        for (GsLineAbstract configLine : lines) {
                            stringBuilder.append(configLine).append('\n');
                        }
                        GsAssert.fail("An error occurred while building .gitattributes index, i = " + i + ", position = " + position + ", config is: \n" + stringBuilder.toString());
                    }
                }
            } else {
                // E.g. blocks of 2 and 3 records with position 4: the first block leaves position
                // 2, which then falls inside the second block.
                position -= block.getRecordsCount();
            }
            // Start of the next block in record terms, used to find the block's records in
            // getLines() when splitting.
            blockFirstLinePosition += block.getRecordsCount();
        }

        // Reached when the last block is of the other kind and the position is at its end, or when
        // the position lies past all blocks: the line becomes a new final block.
        IndexBuilder indexBuilder = new IndexBuilder();
        indexBuilder.addLine(line);
        index.addAll(indexBuilder.build());
    }

    @NotNull
    private List<Block> buildIndex(@NotNull List<GsLineAbstract> lines) {
        IndexBuilder indexBuilder = new IndexBuilder();
        for (GsLineAbstract line : lines) {
            indexBuilder.addLine(line);
        }
        return indexBuilder.build();
    }

    // Block describes a group of lines in .gitattributes file,
    // which can be matched to concrete path quickly via HashMap,
    // or should be iterated for other patterns
    private static class Block {
        /**
         * Set only for exact blocks; maps a pattern to its lines in file order, though HashMap
         * iteration across keys does not follow file order.
         */
        private final Map<String, List<GsLineAbstract>> exactPatterns;
        /**
         * Set only for other blocks; exactly one of the two fields is non-null.
         */
        private final List<GsLineAbstract> otherPatterns;
        /**
         * Number of lines held, kept up to date by removeLines and insertLine; addLineToIndex uses
         * it to map positions to blocks.
         */
        private int recordsCount;

        public Block(Map<String, List<GsLineAbstract>> exactPatterns, List<GsLineAbstract> otherPatterns) {
            // Java assertions run only when enabled, so this check can be skipped at run time.
            assert (exactPatterns == null) != (otherPatterns == null);
            this.exactPatterns = exactPatterns;
            this.otherPatterns = otherPatterns;
            int recordsCount = 0;
            if (exactPatterns != null) {
                for (Map.Entry<String, List<GsLineAbstract>> entry : exactPatterns.entrySet()) {
                    List<GsLineAbstract> value = entry.getValue();
                    if (value != null) {
                        recordsCount += value.size();
                    }
                }
            } else if (otherPatterns != null) {
                recordsCount = otherPatterns.size();
            }
            this.recordsCount = recordsCount;
        }

        private boolean isBlockOfSimpleExactPatterns() {
            return exactPatterns != null;
        }

        private int getRecordsCount() {
            return recordsCount;
        }

        /**
         * An exact block adds only the lines stored under the exact path; an other block adds all
         * its lines, whose patterns are not checked here.
         */
        public void addLinesToList(@NotNull String path, List<GsLineAbstract> linesList) {
            if (exactPatterns != null) {
                List<GsLineAbstract> lines = exactPatterns.get(path);
                if (lines != null) {
                    linesList.addAll(lines);
                }
            } else if (otherPatterns != null) {
                linesList.addAll(otherPatterns);
            }
        }

        /**
         * Counts drop by the number of entries actually removed, so a line that is not in this
         * block leaves the count unchanged.
         */
        public void removeLines(Collection<GsLineAbstract> lines) {
            for (GsLineAbstract line : lines) {
                if (exactPatterns != null) {
                    GsRule rule = line.getRule();
                    if (rule != null) {
                        List<GsLineAbstract> linesList = exactPatterns.get(rule.getPattern());
                        if (linesList != null) {
                            int oldSize = linesList.size();
                            linesList.remove(line);
                            recordsCount -= (oldSize - linesList.size());
                            // Empty keys are dropped so later lookups find nothing instead of an
                            // empty list.
                            if (linesList.size() == 0) {
                                exactPatterns.remove(rule.getPattern());
                            }
                        }
                    }
                } else if (otherPatterns != null) {
                    int oldSize = otherPatterns.size();
                    otherPatterns.remove(line);
                    recordsCount -= (oldSize - otherPatterns.size());
                }
            }
        }

        /**
         * Exact blocks ignore insertPosition and place the line right after lineToInsertAfter in
         * that pattern's list. It goes first when lineToInsertAfter is null or not in the list,
         * because indexOf gives -1 and the index becomes 0.
         */
        public void insertLine(int insertPosition, GsLineAbstract line, GsLineAbstract lineToInsertAfter) {
            if (exactPatterns != null) {
                GsRule rule = line.getRule();
                // A rule-less line is not stored and does not change the count.
                if (rule != null) {
                    List<GsLineAbstract> linesList = exactPatterns.get(rule.getPattern());
                    if (linesList == null) {
                        linesList = new ArrayList<>(1);
                        exactPatterns.put(rule.getPattern(), linesList);
                    }
                    if (lineToInsertAfter == null) {
                        linesList.add(0, line);
                    } else {
                        linesList.add(linesList.indexOf(lineToInsertAfter) + 1, line);
                    }
                    ++recordsCount;
                }
            } else if (otherPatterns != null) {
                otherPatterns.add(insertPosition, line);
                ++recordsCount;
            }
        }
    }

    // Groups consecutive lines into blocks of either simple exact patterns
    // or other patterns, keeping the original order of the blocks
    private static class IndexBuilder {
        /**
         * Finished blocks in order; build() returns this same list.
         */
        private final List<Block> index = new ArrayList<>();

        /**
         * Open exact block; adding a line of the other kind closes it, so at most one open buffer
         * is non-empty.
         */
        private Map<String, List<GsLineAbstract>> exactPatterns;

        private List<GsLineAbstract> otherPatterns;

        public IndexBuilder() {
        }

        public void addLine(GsLineAbstract line) {
            if (line.getRule() == null) {
                return;
            }
            // Both buffers are null until the first rule line arrives, so they are created here.
            final boolean beforeFirstLine = exactPatterns == null || otherPatterns == null;
            if (beforeFirstLine) {
                exactPatterns = new HashMap<>();
                otherPatterns = new ArrayList<>();
            }
            String rulePattern = line.getRule().getPattern();
            final boolean simpleNoSpecialCharacters = isSimpleExactPattern(line, rulePattern);
            // Switching kinds closes the open other block first, which keeps the blocks in file
            // order.
            if (simpleNoSpecialCharacters) {
                if (otherPatterns.size() > 0) {
                    index.add(new Block(null, otherPatterns));
                    otherPatterns = new ArrayList<>();
                }
                List<GsLineAbstract> exactPatternsList = exactPatterns.get(rulePattern);
                if (exactPatternsList == null) {
                    exactPatternsList = new ArrayList<>(1);
                    exactPatterns.put(rulePattern, exactPatternsList);
                }
                exactPatternsList.add(line);
            } else {
                // Switching kinds closes the open exact block first.
                if (exactPatterns.size() > 0) {
                    index.add(new Block(exactPatterns, null));
                    exactPatterns = new HashMap<>();
                }

                otherPatterns.add(line);
            }
        }

        /**
         * Closes whichever open buffer is non-empty; call it once, after the last addLine. With no
         * rule lines it returns an empty list.
         */
        public List<Block> build() {
            if (exactPatterns != null && exactPatterns.size() > 0) {
                index.add(new Block(exactPatterns, null));
            } else if (otherPatterns != null && otherPatterns.size() > 0) {
                index.add(new Block(null, otherPatterns));
            }
            return index;
        }
    }

    /**
     * A line may go into an exact block only when its rule is simple and its pattern has none of
     * the characters below; the rule must be non-null.
     */
    private static boolean isSimpleExactPattern(GsLineAbstract line, String rulePattern) {
        return line.getRule().isSimple() && !containsProblematicCharacters(rulePattern);
    }

    /**
     * Looks for a space, brackets, a backslash, an exclamation mark, an asterisk or a question
     * mark anywhere in the pattern.
     */
    private static boolean containsProblematicCharacters(String rulePattern) {
        for (int i = 0; i < rulePattern.length(); i++) {
            char c = rulePattern.charAt(i);
            if (c == ' ' ||
                    c == '[' ||
                    c == ']' ||
                    c == '\\' ||
                    c == '!' ||
                    c == '*' ||
                    c == '?') {
                return true;
            }
        }
        return false;
    }
}
