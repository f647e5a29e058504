/*
 * Builds an in-memory inverted index from text to media and ranks media for a free-text query.
 * addMedia tokenizes a text and records a SearchHit per token, carrying its position, the token
 * count and the preceding token; it also files the whole text as one key. search splits the query
 * with the same tokenize, gathers exact, prefix and substring hits for each term, and adds
 * weighted scores per media. The index map and the indexedMedia set are shared: search reads what
 * addMedia wrote, and the set's size feeds the rarity formula.
 */
package app.update;

import com.bridenia.DataModel.ObjectModel.Media;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class MediaSearchIndex {
   /**
    * Maps each token or whole-text phrase to every SearchHit recorded for it. Lists only grow,
    * since nothing is ever removed.
    */
   public final HashMap index = new HashMap();
   /**
    * Distinct media that have had at least one non-blank text added. Its size is N in the rarity
    * formula of search.
    */
   public final HashSet indexedMedia = new HashSet();
   public final String separatorRegex;
   /**
    * Consulted only while indexing, so queries keep their stop words.
    */
   public final HashSet stopWords;

   public MediaSearchIndex() {
      this.stopWords = new HashSet(Arrays.asList(DigitNormalizer.STOP_WORDS));
      // Splits on commas, underscores, whitespace, hyphens, parentheses and '#'.
      this.separatorRegex = "[,_\\s\\-\\(\\)#]";
   }

   /**
    * Null or blank text is ignored entirely, so that media is not counted in indexedMedia. A media
    * may be added several times with different texts and weights, and each call adds its own hits.
    */
   public void addMedia(Media media, String text, double weight) {
      if (text != null && text.trim().length() > 0) {
         ArrayList tokens = this.tokenize(text, true);

         for(int position = 0; position < tokens.size(); ++position) {
            String token = (String)tokens.get(position);
            String previousToken;
            if (position == 0) {
               // The first token has no predecessor, which search rewards when a query's first
               // term hits it.
               previousToken = null;
            } else {
               previousToken = (String)tokens.get(position - 1);
            }

            SearchHit hit = new SearchHit(media, weight, position, tokens.size(), previousToken);
            if (!this.index.containsKey(token)) {
               this.index.put(token, new ArrayList());
            }

            ((List)this.index.get(token)).add(hit);

            // This runs inside the token loop but only at the first token, so the phrase key gets
            // one hit per text. The phrase comes from the raw text rather than
            // from tokenize, so it keeps its case and separators. Its hit sits at position 0 of 1,
            // with no previous token, at 0.9 of the weight.
            if (position == 0) {
               // the whole text, with zero-width non-joiners turned into spaces, is indexed too
               String phrase = text.replace("\u200c", " ");
               SearchHit phraseHit = new SearchHit(media, weight * 0.9D, 0, 1, (String)null);
               if (!this.index.containsKey(phrase)) {
                  this.index.put(phrase, new ArrayList());
               }

               ((List)this.index.get(phrase)).add(phraseHit);
            }
         }

         this.indexedMedia.add(media);
      }
   }

   /**
    * Returns an empty set for a null or blank query.
    */
   public Set search(String query) {
      if (query != null && query.trim().length() != 0) {
         // The untouched query's length is kept for the coverage ratio below.
         String lowerQuery = query.toLowerCase();
         ArrayList terms = this.tokenize(lowerQuery, false);
         // For the query "red car", the terms become red, car and redcar.
         if (terms.size() > 1) {
            // the terms written together are searched as one more term
            StringBuilder joined = new StringBuilder();
            Iterator termIterator = terms.iterator();

            while(termIterator.hasNext()) {
               joined.append((String)termIterator.next());
            }

            terms.add(joined.toString());
         }

         HashMap scores = new HashMap();

         for(int termIndex = 0; termIndex < terms.size(); ++termIndex) {
            String term = (String)terms.get(termIndex);
            if (term.length() != 0) {
               ArrayList hits = new ArrayList();
               double factor;
               Iterator hitIterator;
               SearchHit hit;
               if (this.index.containsKey(term)) {
                  // An exact match gets a length boost of ln(len+1), capped at 2. "car" gives ln 4
                  // ≈ 1.39, and any term of 7 or more characters gets 2.
                  factor = Math.min(2.0D, Math.log((double)term.length() + 1.0D));
                  hitIterator = ((List)Objects.requireNonNull((List)this.index.get(term))).iterator();

                  while(hitIterator.hasNext()) {
                     hit = (SearchHit)hitIterator.next();
                     hits.add(new SearchHit(hit.item, hit.score * factor, hit.position, hit.tokenCount, hit.previousToken));
                  }
               }

               // partial matches score by how much of the indexed key the term covers
               hitIterator = this.index.keySet().iterator();

               while(hitIterator.hasNext()) {
                  String key = (String)hitIterator.next();
                  Iterator keyHitIterator;
                  // The exact key also starts with the term, so its hits are collected a second
                  // time here at ratio 1. For a prefix, the term "car" on the key "cards" scales
                  // by 3/5 = 0.6.
                  if (key.startsWith(term)) {
                     keyHitIterator = ((List)this.index.get(key)).iterator();

                     while(keyHitIterator.hasNext()) {
                        hit = (SearchHit)keyHitIterator.next();
                        hits.add(new SearchHit(hit.item, hit.score * ((double)term.length() / (double)key.length()), hit.position, hit.tokenCount, hit.previousToken));
                     }
                  } else if (key.length() > term.length() && key.contains(term)) {
                     keyHitIterator = ((List)this.index.get(key)).iterator();

                     while(keyHitIterator.hasNext()) {
                        hit = (SearchHit)keyHitIterator.next();
                        hits.add(new SearchHit(hit.item, hit.score * ((double)term.length() / ((double)key.length() * 2.0D)), hit.position, hit.tokenCount, hit.previousToken));
                     }
                  }
               }

               if (hits.size() > 0) {
                  // Coverage uses the full query length, spaces included. In "red car" (7
                  // characters), the term red gives 3/7 and redcar gives 6/7.
                  double coverage = (double)term.length() / (double)query.length();
                  double mediaCount = (double)this.indexedMedia.size();
                  HashSet matchedMedia = new HashSet();
                  Iterator scoreIterator = hits.iterator();

                  while(scoreIterator.hasNext()) {
                     matchedMedia.add(((SearchHit)scoreIterator.next()).item);
                  }

                  // Rarity is ln((N+1)/(M+1)), with M the number of distinct media among this
                  // term's hits. N 9 and M 4 give ln 2 ≈ 0.69. A term that hits every media gives
                  // ln 1 = 0 and adds nothing.
                  double rarity = Math.log((mediaCount + 1.0D) / ((double)matchedMedia.size() + 1.0D));
                  scoreIterator = hits.iterator();

                  while(scoreIterator.hasNext()) {
                     SearchHit candidate = (SearchHit)scoreIterator.next();
                     // Earlier terms weigh more. With three terms, the multiplier termWeight/2+0.5
                     // comes to 1, 0.83 and 0.67.
                     double termWeight = (double)(terms.size() - termIndex) / (double)terms.size();
                     String previousTerm;
                     if (termIndex > 0) {
                        previousTerm = (String)terms.get(termIndex - 1);
                     } else {
                        previousTerm = null;
                     }

                     // bonus when the hit follows the same word as the query term
                     double sequenceBonus;
                     // A hit whose preceding indexed token equals the preceding query term scores
                     // 11 times. A first term that hits a first token scores 1.25 times. The
                     // joined term's previous term is the query's last word.
                     if (previousTerm != null && candidate.previousToken != null && candidate.previousToken.equals(previousTerm)) {
                        sequenceBonus = 10.0D;
                     } else if (previousTerm == null && candidate.previousToken == null) {
                        sequenceBonus = 0.25D;
                     } else {
                        sequenceBonus = 0.0D;
                     }

                     // distance compares the term's index in the query with the token's position
                     // in the text. A term found at the same place scores highest.
                     double distance = Math.abs(termIndex - candidate.position);
                     int maxCount = Math.max(terms.size(), candidate.tokenCount);
                     double countDifference = Math.abs(terms.size() - candidate.tokenCount);
                     // lengthFactor runs from 0.75 to 1 by how close the token counts are. 3 query
                     // terms against a 5-token text give (1 - 2/5)/4 + 0.75 = 0.9.
                     double lengthFactor = (1.0D - countDifference / (double)Math.max(terms.size(), candidate.tokenCount)) / 4.0D + 0.75D;
                     // positionFactor runs from 0.66 to about 0.99. Distance 1 with a max count of
                     // 5 gives (1 - 0.2)/3 + 0.66 ≈ 0.93.
                     double positionFactor = (1.0D - distance / (double)maxCount) / 3.0D + 0.66D;
                     double termScore = (termWeight / 2.0D + 0.5D) * ((sequenceBonus + 1.0D) * (candidate.score * rarity * coverage));
                     double previousScore;
                     if (scores.containsKey(candidate.item)) {
                        previousScore = (Double)scores.get(candidate.item);
                     } else {
                        previousScore = 0.0D;
                     }

                     // Scores add up over every term and every hit, so a media reached by several
                     // terms or keys ranks higher.
                     scores.put(candidate.item, previousScore + termScore * positionFactor * lengthFactor);
                  }
               }
            }
         }

         // The score map and 100 go to AppUtil.takeTopEntries. Only the key set of its result is
         // returned, so callers get media without scores.
         return AppUtil.takeTopEntries(scores, 100).keySet();
      } else {
         return new HashSet();
      }
   }

   /**
    * With skipStopWords true (indexing), stop words are dropped; search passes false.
    */
   public ArrayList tokenize(String text, boolean skipStopWords) {
      ArrayList tokens = new ArrayList();
      if (text != null && text.length() > 0) {
         // The text is lowercased and passed through DigitNormalizer.normalize before splitting,
         // so indexed text and queries are split alike.
         String[] parts = DigitNormalizer.normalize(text.toLowerCase()).split(this.separatorRegex);
         int count = parts.length;

         for(int i = 0; i < count; ++i) {
            String part = parts[i];
            // Adjacent separators leave empty pieces, which the blank check drops. The stop-word
            // test runs on the normalized piece.
            if (part != null && part.trim().length() > 0 && (!skipStopWords || !this.stopWords.contains(part))) {
               tokens.add(part);
            }
         }
      }

      return tokens;
   }
}
