/*
 * Checks license keys and builds the machine codes they are issued against. verify reads a
 * zero-terminated byte key made of a string header, a '.', and an encoded body. decodeKeyString
 * turns the body back into text and writes it over the key array in place. parseTable then records
 * the values of each {ids}(values) group per identifier, and parseChecks and parseTerm turn the
 * check expression into postfix tokens. evaluate runs those tokens on a slot stack, and terms
 * named MAC, SEEDA, SEEDB or SEEDC store their values in instance fields that the getters copy
 * out, so the getters only report data after verify. buildMachineCode joins a name with this
 * host's MAC addresses, cached statically on first use, and computeLicenseCode encodes the result
 * with the same alphabet, pseudo-random sequence and nibble tables that decodeKeyString reverses.
 */
package com.wellaza.license;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Each instance keeps the parse and evaluation results of the keys passed to it; the only static
 * state is the MAC address cache.
 */
public final class LicenseKeyVerifier
{
	/**
	 * Filled by collectMacSuffixes when a MAC term is evaluated; being a set, repeated suffixes
	 * are kept once.
	 */
	private Set<String>       macSuffixes = new HashSet<String>();
	/**
	 * The seeds stay null until a SEEDA, SEEDB or SEEDC term supplies a value, and they hold the
	 * text without its zero terminator.
	 */
	private byte              seedA[];
	private byte              seedB[];
	private byte              seedC[];

	private static final String EMPTY_STRING = "";
	/**
	 * The 36 symbols serve two purposes: a symbol's position is its digit value when
	 * decodeKeyString reads the three key digits, and the symbols are also the pool from which the
	 * two 16-entry nibble tables are drawn.
	 */
	private static final String KEY_ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * nextToken uses each of these characters directly as the token type, so the parser compares
	 * token.type against character literals.
	 */
	private static final String TOKEN_CHARS = ".,[]{}()|&!";
	private static final String MAC_IDENTIFIER = "MAC";
	private static final String SEED_A_IDENTIFIER = "SEEDA";
	private static final String SEED_B_IDENTIFIER = "SEEDB";
	private static final String SEED_C_IDENTIFIER = "SEEDC";
	private static final String MAC_BYTE_FORMAT = "%02X";
	private static final String MAC_BYTE_SEPARATOR = "-";
	/**
	 * Put in front of every MAC address in buildMachineCode, and appended on its own when no
	 * address is found.
	 */
	private static final String MAC_PREFIX = ",M";
	
	/**
	 * parseTable reserves five times this many identifier slots per group (50), and
	 * internIdentifier uses it as the initial capacity of each value list.
	 */
	private static final int  TABLE_CAPACITY = 10;
	/**
	 * Depth of the evaluation stack; pushing past it raises an INTERNAL_FAILURE status.
	 */
	private static final int  STACK_SIZE     = 1024;
	/**
	 * Size of every token text buffer; the readers stop at 254 characters so the zero terminator
	 * still fits.
	 */
	private static final int  MAX_TOKEN_LENGTH = 0xFF;	// 255
	
	/**
	 * Postfix program appended by parseOperand, parseTerm and parseChecks and consumed in order by
	 * evaluate.
	 */
	private ArrayList<Token>      tokens      = new ArrayList<Token>();
	/**
	 * One entry per distinct table identifier, addressed by the index internIdentifier returns;
	 * its items collect the group values.
	 */
	private ArrayList<Payload>    identifiers = new ArrayList<Payload>();
	/**
	 * Receives the first 50 bytes of the header token.
	 */
	private byte[]                headerBytes = new byte[50];
	
	/**
	 * Shared by all instances and filled at most once, inside the class-level lock of
	 * getMacAddresses.
	 */
	private static ArrayList<String> cachedMacAddresses = null;
	
	/**
	 * The key array is modified: parseBody writes the decoded body over it. The result comes from
	 * evaluate, which runs over whatever tokens parsing appended.
	 */
	boolean verify(byte[] licenseKeyString)
	{
		parseAt(licenseKeyString, 0);
		return evaluate();
	}

	/**
	 * Returns a new set, so callers cannot change what the verifier holds.
	 */
	Set<String> getMacSuffixes()
	{
		return new HashSet<String>(this.macSuffixes);
	}
	
	/**
	 * Returns a clone so the caller cannot alter the stored seed; it is null when no SEEDA term
	 * has run.
	 */
	byte[] getSeedA()
	{
		if (this.seedA == null)
		{
			return null;
		}
		
		return this.seedA.clone();
	}

	byte[] getSeedB()
	{
		if (this.seedB == null)
		{
			return null;
		}
		
		return this.seedB.clone();
	}

	byte[] getSeedC()
	{
		if (this.seedC == null)
		{
			return null;
		}
		
		return this.seedC.clone();
	}
	
	/**
	 * Holder carries the read position as an Integer; every reader below advances or rewinds the
	 * same object, so the tokenizer and the parsers share one cursor.
	 */
	private boolean parseAt(byte[] licenseKeyString, int offset)
	{
		boolean success = false;

		Holder pos = new Holder(offset);
		
		if (parseHeader(licenseKeyString, pos))
		{
			success = parseBody(licenseKeyString, pos);
		}
		
		return success;
	}
	
	/**
	 * The header is a single string token followed by '.'; the body starts right after the dot.
	 */
	private boolean parseHeader(byte[] licenseKeyString, Holder pos)
	{
		boolean success = false;

		Token token = new Token();

		if (nextToken(licenseKeyString, pos, token) && token.type == TokenType.STRINGL.getValue())
	    {
	        // Token text buffers are 255 bytes long, so copying 50 bytes stays in range; shorter
	        // header text brings its terminator and zero padding along.
	        System.arraycopy(token.value, 0, this.headerBytes, 0, this.headerBytes.length);
	
	        if (nextToken(licenseKeyString, pos, token) && token.type == '.')
	        {
	        	success = true;
	        }
	    }
		
		return success;
	}

	private boolean parseBody(byte[] licenseKeyString, Holder pos)
	{
		// Replace the encoded remainder of the key with its decoded text, then parse it
	    byte[] bytes = decodeKeyString(licenseKeyString, (Integer) pos.value);
	    // copyBytes stops after writing the decoded terminator. The decoded text is about half the
	    // length of the encoded text, so it fits in place, and the tokenizer then stops at its
	    // zero byte rather than reading leftover encoded characters.
	    copyBytes(licenseKeyString, (Integer) pos.value, bytes, 0);
	
	    return parseEntries(licenseKeyString, pos);
	}
	
	/**
	 * The table must parse before the checks are tried; the && short-circuit skips parseChecks if
	 * parseTable fails.
	 */
	private boolean parseEntries(byte[] licenseKeyString, Holder pos)
	{
		boolean success = false;

	    if ( parseTable(licenseKeyString, pos) && parseChecks(licenseKeyString, pos) )
	    {
	        success = true;
	    }
	
	    return success;
	}

	/**
	 * Grammar: '[' then groups '{' id (',' id)* '}' '(' value (',' value)* ')' separated by ','
	 * and closed by ']'. Each value is appended to every identifier of its group, so [{A,B}(x,y)]
	 * gives both A and B the list x, y.
	 */
	private boolean parseTable(byte[] licenseKeyString, Holder pos)
	{
		Token token = new Token();
	    boolean   goodEof = false;
	    boolean   success = false;
	    int     i;
	    // Holds the table indices of the identifiers in the current group, with room for 50 of
	    // them.
	    int[]   idIndices = new int[TABLE_CAPACITY * 5];
	    int     nIds = 0;

	    if ( nextToken(licenseKeyString, pos, token) && token.type == '[' && nextToken(licenseKeyString, pos, token) )
	    {
	        while (token.type == '{')
	        {
	            nIds = 0;
	
	            // Read {ids,...
	            if (nextToken(licenseKeyString, pos, token) && token.type == TokenType.STRINGL.getValue())
	            {
	                // internIdentifier returns the existing index for a name seen in an earlier
	                // group, so values from several groups accumulate on one entry.
	                idIndices[nIds++] = internIdentifier(token);
	
		            if ( nextToken(licenseKeyString, pos, token) )
		            {
	                	while (token.type == ',')
	                	{
		                    if (nextToken(licenseKeyString, pos, token) && token.type == TokenType.STRINGL.getValue())
		                    {
		                        idIndices[nIds++] = internIdentifier(token);
		                    }
		                    else
		                    {
		                    	goodEof = false;
		                    	break;
		                    }
		                    
		                    if ( !nextToken(licenseKeyString, pos, token) )
		                    {
		                    	goodEof = false;
		                    	break;
		                    }
	                	}
	            	}
	            }
	
	            // The identifier list must end in '}' and be followed directly by '(' and a first
	            // value token.
	            if (!goodEof &&
	            	     token.type == '}' &&
	            	     nextToken(licenseKeyString, pos, token) &&
	            		 token.type == '(' &&
	            		 nextToken(licenseKeyString, pos, token) &&
	                     token.type == TokenType.STRINGL.getValue())
	            {
	                // Now read {ids,...}(value,..
	                i = 0;
	                // The do-while hands the value to each identifier collected for this group.
	                do
	                {
	                	appendToIdentifier(token, idIndices[i]);
	                }
	                while (++i < nIds);
	
			        if ( nextToken(licenseKeyString, pos, token) )
			        {
	                	while (token.type == ',')
	                	{
			                if (nextToken(licenseKeyString, pos, token) && token.type == TokenType.STRINGL.getValue())
			                {
			                	i = 0;
			                	do
			                	{
			                		appendToIdentifier(token, idIndices[i]);
			                	}
			                	while (++i < nIds);
			                }
			                else
			                {
			                	goodEof = false;
			                	break;
			                }
			                
			                if ( !nextToken(licenseKeyString, pos, token) )
			                {
			                	goodEof = true;
			                	break;
			                }
	                	}
		            }
	            }
	            
	            // The value list has to close with ')'; otherwise the loop ends and success stays
	            // false.
	            if ( goodEof || token.type != ')' )
	            {
	            	break;
	            }

	            if ( nextToken(licenseKeyString, pos, token) )
	            {
		            // A ',' leads to the next group, whose opening '{' is tested by the while
		            // condition; ']' is the only way to succeed.
		            if (token.type == ',')
		            {
	                    if ( !nextToken(licenseKeyString, pos, token) )
	                    {
	                    	break;
	                    }
		            }
		            else if (token.type == ']')
		            {
		                success = true;
		                break;
		            }
		            else
		            {
		            	break;
		            }
	            }
	        }
	    }
	
	    return success;
	}

	/**
	 * Grammar: '{' term (('|' or '&') term)* '}'. Operators are emitted after their right term and
	 * applied left to right without precedence, so {a|b&c} becomes a b | c &, which means (a|b)&c.
	 */
	private boolean parseChecks(byte[] licenseKeyString, Holder pos)
	{
	    Token  token  = new Token();
	    Token  token2 = new Token();
	    boolean   goodEof = false;
	    boolean   success = false;
	    int     op;
	
	    // parseTerm reads its own first token, and on success it leaves in token the lookahead
	    // that follows the term.
	    if ( nextToken(licenseKeyString, pos, token) && token.type == '{' && parseTerm(licenseKeyString, pos, token) )
	    {
	        while (token.type == '|' || token.type == '&')
	        {
	        	op     = token.type;
	        	
	            if ( parseTerm(licenseKeyString, pos, token) )
	            {
		            // token2 is reused for every operator; addToken stores a copy, so overwriting
		            // its type is harmless.
		            token2.type = op;
		            addToken(token2);
	            }
	            else
	            {
	            	goodEof = true;
	            	break;
	            }
	        }
	
	        if ( !goodEof && (token.type == '}') )
	        {
	            success = true;
	        }
	    }
	
	    return success;
	}
	
	/**
	 * Accepts one literal token whose type lies between HEXL and STRINGL, appends it to the
	 * program, and reads the lookahead that follows it.
	 */
	private boolean parseOperand(byte[] licenseKeyString, Holder pos, Token token)
	{
	    boolean success = false;

	    if (nextToken(licenseKeyString, pos, token) && (token.type >= TokenType.HEXL.getValue()) && (token.type <= TokenType.STRINGL.getValue()))
	    {
	        addToken(token);
	
	        if ( nextToken(licenseKeyString, pos, token) )
	        {
	        	success = true;
	        }
	    }
	
	    return success;
	}

	/**
	 * A term has the form '(' IDENT (',' operand)* ')'. It emits its operands, then an INTL token
	 * holding their count, then the identifier. For (SEEDA,"x") the program gets "x", 1, SEEDA. A
	 * leading '!' is consumed and the term after it is parsed in its place.
	 */
	private boolean parseTerm(byte[] licenseKeyString, Holder pos, Token token)
	{
	    boolean  goodEof = false;
	    boolean  success = false;
	    int    nOperands = 0;
	    Token  opToken = new Token();
	    Token  idToken = null;
	
	    if ( nextToken(licenseKeyString, pos, token) )
	    {
	        if (token.type == '!')
	        {
	            success = parseTerm(licenseKeyString, pos, token);
	        }
	        else if (token.type == '(' && nextToken(licenseKeyString, pos, token))
	        {
	            if (token.type == TokenType.IDENL.getValue())
	            {
	                // The identifier is copied because token is overwritten by each following
	                // read.
	                idToken = token.copy();
	
	                if ( nextToken(licenseKeyString, pos, token) )
	                {
	                	while (token.type == ',')
	                	{
		                    if (parseOperand(licenseKeyString, pos, token))
		                    {
		                        ++nOperands;
		                    }
		                    else
		                    {
		                    	goodEof = true;
		                    	break;
		                    }
	                	}
	            	}
	            }
	
	            if ( !goodEof && token.type == ')' )
	            {
	                // The read after ')' supplies the lookahead that parseChecks tests for '|',
	                // '&' or '}'.
	                if ( nextToken(licenseKeyString, pos, token) )
	                {
	                	success = true;
	            	}
	                
	    	        opToken.type = TokenType.INTL.getValue();
	    	        // Stored as a boxed Integer; evaluate reads it back through Number.intValue.
	    	        opToken.value = nOperands;
	    	
	    	        addToken(opToken);
	    	        addToken(idToken);
	            }
	        }
	    }

	    return success;
	}

	/**
	 * Runs the postfix program. Literals and counts are pushed as slots. '|' and '&' combine the
	 * two top BOOLL slots. An identifier pops its count and that many values, runs the matching
	 * action, and pushes true. Tracing "x", 1, SEEDA: sp goes 1, 2, then 1 after the count pop, 0
	 * after the value pop, and 1 after true is pushed. The return value is the AND of the actions'
	 * results.
	 */
	private boolean evaluate()
	{
		Slot[]                  stack = new Slot[STACK_SIZE];
		for (int i = 0; i < stack.length; i++)
		{
			stack[i] = new Slot();
		}
		
	    int                     sp    = 0;
	    int                     nVals = 0;
	    byte[][]                vals  = null;
	    byte[]                 macSuffixesKey = MAC_IDENTIFIER.getBytes();
	    byte[]                 seedAKey = SEED_A_IDENTIFIER.getBytes();
	    byte[]                 seedBKey = SEED_B_IDENTIFIER.getBytes();
	    byte[]                 seedCKey = SEED_C_IDENTIFIER.getBytes();
	    boolean                result = true;
	
	    for (Token token : this.tokens)
	    {
	        if ( (token.type == TokenType.HEXL.getValue()) ||
	             (token.type == TokenType.STRINGL.getValue()) ||
	             (token.type == TokenType.DATEL.getValue()) ||
	             (token.type == TokenType.FLOATL.getValue()) )
	        {
	            if (sp < STACK_SIZE)
	            {
	                // Every literal kind is tagged STRINGL, because the actions only read the
	                // bytes.
	                stack[sp].index   = TokenType.STRINGL.getValue();
	                stack[sp++].content = token.value;
	            }
	            else
	            {
	                StatusException.throwWithValues(StatusCode.INTERNAL_FAILURE, "", 0, 0);
	            }
	        }
	        else if (token.type == TokenType.INTL.getValue())
	        {
	            if (sp < STACK_SIZE)
	            {
	                stack[sp].index   = TokenType.INTL.getValue();
	                stack[sp++].content = token.value;
	            }
	            else
	            {
	                StatusException.throwWithValues(StatusCode.INTERNAL_FAILURE, "", 0, 0);
	            }
	        }
	        else if (token.type == '|' || token.type == '&')
	        {
	            // sp is decremented first, so stack[sp] is the right operand and stack[sp-1] the
	            // left one, which receives the result; at least two slots are needed.
	            if (--sp >= 1)
	            {
	                if ( (stack[sp - 1].index == TokenType.BOOLL.getValue()) && (stack[sp].index == TokenType.BOOLL.getValue()) )
	                {
	                    if (token.type == '|')
	                        stack[sp-1].content = (boolean)stack[sp - 1].content || (boolean)stack[sp].content;
	                    else
	                        stack[sp-1].content = (boolean)stack[sp - 1].content && (boolean)stack[sp].content;
	                }
	                else
	                {
	                    StatusException.throwWithValues(StatusCode.INTERNAL_FAILURE, "", 0, 0);
	                }
	            }
	            else
	            {
	                StatusException.throwWithValues(StatusCode.INTERNAL_FAILURE, "", 0, 0);
	            }
	        }
	        else if (token.type == TokenType.IDENL.getValue() && (stack[sp-1].index == TokenType.INTL.getValue()) )
	        {
	            if (--sp >= 0)
	            {
	                nVals = ((Number)stack[sp].content).intValue();
	                vals = new byte[nVals][];
	            }
	            else
	            {
	                StatusException.throwWithValues(StatusCode.INTERNAL_FAILURE, "", 0, 0);
	            }
	
	            for (int i = 0; i < nVals; i++)
	            {
	                if ((sp - nVals + i) >= 0)
	                {
	                    // Values occupy the nVals slots just below the count, in source order, so
	                    // vals[0] is the first operand.
	                    byte[] idValue = (byte[])stack[sp - nVals + i].content;
	                    vals[i] = idValue.clone();
	                }
	                else
	                {
	                    StatusException.throwWithValues(StatusCode.INTERNAL_FAILURE, "", 0, 0);
	                }
			    }
			
			    sp -= nVals;
			    
			    // bytesEqualAt compares terminated lengths first, so an identifier matches only
			    // when it equals the whole name (MAC does not match MACX). Names matching none of
			    // the four still consume their values.
			    if ( bytesEqualAt(macSuffixesKey, 0, (byte[])token.value, 0 ) )
			    {
			        result &= collectMacSuffixes(vals);
			    }
			    if ( bytesEqualAt(seedAKey, 0, (byte[])token.value, 0 ) )
			    {
			        result &= setSeedA(vals);
			    }
			    if ( bytesEqualAt(seedBKey, 0, (byte[])token.value, 0 ) )
			    {
			        result &= setSeedB(vals);
			    }
			    if ( bytesEqualAt(seedCKey, 0, (byte[])token.value, 0 ) )
			    {
			        result &= setSeedC(vals);
			    }
			
			    // A true slot replaces the consumed values, so an enclosing '|' or '&' finds a
			    // BOOLL operand.
			    stack[sp].index   = TokenType.BOOLL.getValue();
			    stack[sp++].content = true;
			}
		}
		
		return result;
	}

	/**
	 * Reverses computeLicenseCode. position is where the encoded text starts, and the result is
	 * the decoded text with a zero terminator. For an encoded length of 23, halfLength is 10; the
	 * three key digits sit at indices 0, 10 and 19, and their original characters were moved to
	 * indices 20, 21 and 22.
	 */
	static byte[] decodeKeyString(byte[] encoded, int position)
	{
	    int bytesLen = nullTerminatedLength(encoded, position);
		int halfLength = (bytesLen / 2) - 1;
		byte firstTriplet[] = new byte[4];
		byte decodeTable[] = new byte[3*bytesLen];
		byte encodedString[] = new byte[3*bytesLen];
		// One byte longer than the encoded text, so the copy always has room for a terminator.
		byte encodedCopy[] = new byte[bytesLen + 1];
		
		encodedCopy[0] = 0;
	    copyBytes(encodedCopy, 0, encoded, position);
	    
	    bytesLen = nullTerminatedLength(encodedCopy, 0);
	
	    // Take out the three key characters and put the trailing characters in their places
	    firstTriplet[0] = encodedCopy[0];
	    firstTriplet[1] = encodedCopy[halfLength];
	    firstTriplet[2] = encodedCopy[bytesLen - 4];
	
	    // Putting the moved characters back leaves 2*halfLength characters of pure nibble text at
	    // the front.
	    encodedCopy[0] = encodedCopy[bytesLen - 3];
	    encodedCopy[halfLength] = encodedCopy[bytesLen - 2];
	    encodedCopy[bytesLen - 4] = encodedCopy[bytesLen - 1];
	
	    // The three digits read as a decimal number: the alphabet index of each symbol is its
	    // digit value. This number is the sum of the encoder's three key characters, which is
	    // always between 144 and 270.
	    int a = (KEY_ALPHABET.indexOf((char)firstTriplet[0]) * 100) + (KEY_ALPHABET.indexOf((char)firstTriplet[1]) * 10) + KEY_ALPHABET.indexOf((char)firstTriplet[2]);
	
	    int b = a * a;
	    int c = b * a;
	
	    // a matches the hashString(k) value that encodeChars used, so the nibble tables built here
	    // are the ones the encoder used.
	    deriveTable(decodeTable, halfLength, a, encodedCopy);
		
		// a, a squared and a cubed are the same seeds computeLicenseCode passed to its own call,
		// so XOR with this sequence restores the original characters.
		generateSequence(a, b, c, halfLength, encodedString);
		
		byte result[] = new byte[halfLength + 1];
		int i;
				
		for(i = 0; i < halfLength; i++)
		{
			result[i] = (byte)((decodeTable[i]&0xff) ^ (encodedString[i]&0xff));
			// Only 7-bit results are accepted; any byte at or above 0x80 rejects the key with
			// LDK_ERR_INVALID_LICENSE_KEY.
			if (result[i] < 0 || (result[i]&0xff) > 0x7F)
			{
				throw new LicenseException(LicenseError.LDK_ERR_INVALID_LICENSE_KEY);
			}
		}
	
		result[i] = 0;
		
		return result;
	}
	
	/**
	 * Builds the two nibble alphabets the same way encodeChars does, then turns each pair of
	 * srcString characters into one byte: the index of the first character in tripletA is the low
	 * nibble and the index of the second in tripletB is the high nibble.
	 */
	private static void deriveTable(byte[] decodeTable, int length, int indexAdd, byte[] srcString)
	{
		byte[] alphabet    = toBytes(KEY_ALPHABET);
		int alphabetLen = alphabet.length;
		byte tripletA[] = new byte[16];  //  First nibbles 
		byte tripletB[] = new byte[16];  //  Second nibbles
		byte chars[] = new byte[32];
		byte tmpAlphabet[] = new byte[alphabetLen + 1];
		// The checksum of the alphabet is 2540 (525 for the digits and 2015 for the letters),
		// which equals hashString(KEY_ALPHABET) in encodeChars.
		int sum = checksum(alphabet);
		int arg_xor = indexAdd ^ sum;
		int arg_and = indexAdd & sum;
		int arg_or = indexAdd | sum;	//  args passed to generateSequence
		
		copyBytes(tmpAlphabet, 0, alphabet, 0);
		
		generateSequence(arg_xor, arg_and, arg_or, 32, chars);  //srcString not changed
		
		for (int i = 0; i < 16; i++)  // translate from a sequence of unsigned random bytes into a sequence of the characters in the alphabet
	    {
	        // Pick two characters from tmpAlphabet using the next two random byte values in 'chars'
	        int charOfs = (int) ((chars[i] & 0xFF) % alphabetLen);			//  Pick an alphabet character
	        tripletA[i] = tmpAlphabet[charOfs];					//  Put character in tripletA byte array
	        // Swap-with-last removal keeps all 32 picked characters distinct; the modulus shrinks
	        // from 36 down to 5 as characters are taken.
	        tmpAlphabet[charOfs] = tmpAlphabet[--alphabetLen];	//  Replace picked char with last char and decrement alpha length
	
	        charOfs = (int) ((chars[16 + i] & 0xFF) % alphabetLen);			//  Do the same again
	        tripletB[i] = tmpAlphabet[charOfs];
	        tmpAlphabet[charOfs] = tmpAlphabet[--alphabetLen];
	    }
	
		alphabetLen = tripletA.length;  //  First nibble key = set of chars
	
		int second_char_len = tripletB.length;  //  Second nibble key = set of chars
	
		// Zeroing matters because the high nibble is ORed in, and a character missing from either
		// table leaves its nibble at 0.
		Arrays.fill(decodeTable, 0, decodeTable.length, (byte)0);
	
	    for (int i = 0, charIx = 0; i < length; i++, charIx += 2) //  Looping though every char in table
	    {
	        for (int j = 0; j < alphabetLen; j++) //Looping through first nibbles
	        {
	            if (tripletA[j] == srcString[charIx])
	            {
	                //  Found the first character, save his index as the first nibble
	                decodeTable[i] = (byte)j;
	                break;
	            }
	        }
	
	        for (int j = 0; j < second_char_len; j++) //looping through second nibbles
	        {
	            if (tripletB[j] == srcString[charIx + 1])
	            {
	                //  Found the second character, also save his index as the second nibble
	                decodeTable[i] = (byte) ( (decodeTable[i]&0xFF) | (j << 4) );
	                break;
	            }
	        }
	    }
	}

	/**
	 * Linear congruential generator: rand starts at andVal & 0xFFFF, each step computes
	 * (xorVal*rand + orVal) % 65535, and the low byte is emitted. Encoding and decoding both
	 * depend on this exact sequence.
	 */
	private static void generateSequence(int xorVal, int andVal, int orVal, int count, byte[] result)
	{
	    int rand = andVal & 0xFFFF;
	    int index;
	
	    for (int i = 0; i < count; i++)
	    {
	        rand  = (xorVal * rand + orVal) % 0xFFFF;
	        // Integer overflow can make the product negative, and Java's % then returns a negative
	        // remainder; the mask brings rand back into 0..65535.
	        rand &= 0xFFFF;
	        index = rand % 0x100;
	        result[i] = (byte)index;
	    }
	}
	
	/**
	 * Linear search by terminated text; when the name is new it is appended, and the loop index,
	 * equal to the old size, is then its position.
	 */
	private int internIdentifier(Token token)
	{
		int size = this.identifiers.size();
		
		int i = 0;
		
		for (; i < size; i++)
		{
		    if ( bytesEqualAt( this.identifiers.get(i).data, 0, (byte[])token.value, 0 ) )
			{
				break;
			}
		}
		
		if (i == size)
		{
			Payload payload = new Payload();
			
			payload.items = new ArrayList<byte[]>();
			payload.items.ensureCapacity(TABLE_CAPACITY);
			// The identifier keeps its own copy of the token bytes, terminator and padding
			// included.
			payload.data = ((byte[])token.value).clone();
			
			this.identifiers.add(payload);
		}
	
		return i;
	}

	private void appendToIdentifier(Token token, int position)
	{
		byte[] tmpArray = null;
		Payload payload = this.identifiers.get(position);

		// Each stored value is a separate copy of the token's 255-byte buffer.
		tmpArray = ((byte[])token.value).clone();

		payload.items.add(tmpArray);
	}
	
	/**
	 * Tokens are reused by the parsers for lookahead, so the program must hold copies.
	 */
	private void addToken(Token token)
	{
		Token newToken = token.copy();

		this.tokens.add(newToken);
	}

	/**
	 * Reads one token starting at pos. Numbers, identifiers and quoted strings get their own
	 * readers, and the punctuation in TOKEN_CHARS becomes a token whose type is the character
	 * itself. Any other byte, such as a space, makes the read fail.
	 */
	private boolean nextToken(byte[] licenseKeyString, Holder pos, Token token)
	{
	    short   ch;
	    boolean success = false;
	
	    ch = (short)(nextByte(licenseKeyString, pos)&0xFF);
	
	    // Bytes are masked to 0..255, so this only catches the zero terminator, which ends the
	    // input.
	    if (ch <= 0)
	    {
	        return false;
	    }
	    else if (ch == 0)
	    {
	        token.type = TokenType.ENDL.getValue();
	    }
	    else if (isDigit(ch) || (ch == '-') || (ch == '+'))
	    {
	        success = readNumericToken(licenseKeyString, pos, token, (byte) ch);
	    }
	    else if (isLetter(ch))
	    {
	        success = readIdentifier(licenseKeyString, pos, token, (byte) ch);
	    }
	    else if (ch == '"')
	    {
	        success = readQuotedString(licenseKeyString, pos, token);
	    }
	    else if (containsChar(TOKEN_CHARS, ch) )
	    {
	        token.type = ch;
	        success = true;
	    }
	
	    return success;
	}

	/**
	 * Every numeric form is stored as text with type STRINGL. The accepted forms are an integer, a
	 * real with a '.', a NN/NN/NNNN form, digits followed by 'x' and hex digits, and digits
	 * followed by 'M' or 'H' and more digits. On success the character that ended the number is
	 * unread; for "42," the token is "42" and ',' is read next.
	 */
	private boolean readNumericToken(byte[] licenseKeyString, Holder pos, Token token, byte firstValue)
	{
	    int  aidx = 0;
	    short ch;
	    boolean success = false;
	
	    byte[] buf = new byte[MAX_TOKEN_LENGTH];
	    byte[] valueCopy = new byte[MAX_TOKEN_LENGTH];
	    
	    token.type = TokenType.STRINGL.getValue();
	
	    buf[aidx++] = firstValue;
	
	    ch = (short) (nextByte(licenseKeyString, pos)&0xFF);
	
	    // Stopping at 254 characters keeps space for the terminator.
	    while (ch > 0 && isDigit(ch) && (aidx < MAX_TOKEN_LENGTH-1))
	    {
	        buf[aidx++] = (byte) ch;
	        ch = (short) (nextByte(licenseKeyString, pos)&0xFF);
	    }
	
	    if (ch == '.')        //  found a 'real' value
	    {
	        // Real number, maybe fixed-point
	        buf[aidx++] = (byte) ch;
	
	        ch = (short) (nextByte(licenseKeyString, pos)&0xFF);
	        while (ch > 0 && isDigit(ch) && (aidx < MAX_TOKEN_LENGTH-1))
	        {
	            buf[aidx++] = (byte) ch;
	            ch = (short) (nextByte(licenseKeyString, pos)&0xFF);
	        }
	
	        if (ch > 0 && !isDigit(ch) && (aidx < MAX_TOKEN_LENGTH))
	        {
	            buf[aidx] = 0;
	            System.arraycopy(buf, 0, valueCopy, 0, aidx + 1);
	            success = true;
	            pos.value = (Integer) pos.value - 1;
	        }
	    }
	    else if (ch == '/' && aidx == 2)
	    {
	        // Presumed date
	        buf[aidx++] = (byte) ch;
	        ch = (short) (nextByte(licenseKeyString, pos)&0xFF);
	
	        if (ch > 0 && isDigit(ch))
	        {
	            buf[aidx++] = (byte) ch;
	            ch = (short) (nextByte(licenseKeyString, pos)&0xFF);
	        }
	
	        if (ch > 0 && (isDigit(ch)) )
	        {
	            int jIdx;
	            buf[aidx++] = (byte) ch;
	            ch = (short) (nextByte(licenseKeyString, pos)&0xFF);
	
	            if (ch == '/')
	            {
	                buf[aidx++] = (byte) ch;
	                ch = (short) (nextByte(licenseKeyString, pos)&0xFF);
	
	                // The last part must have four digits; jIdx counts them and stops at four.
	                for (jIdx = 0; ch > 0 && isDigit(ch) && (jIdx < 4); jIdx++)
	                {
	                    buf[aidx++] = (byte) ch;
	                    ch = (short) (nextByte(licenseKeyString, pos)&0xFF);
	                }
	
	                if (jIdx == 4)
	                {
	                    buf[aidx] = 0;
	                    System.arraycopy(buf, 0, valueCopy, 0, aidx + 1);
	                    success = true;
	                    pos.value = (Integer) pos.value - 1;
	                }
	            }
	        }
	    }
	    else if (ch == (byte)'x')
	    {
	        // Hexadecimal
	        buf[aidx++] = (byte) ch;
	
	        ch = (short) (nextByte(licenseKeyString, pos)&0xFF);
	        while ( ch > 0 && (isDigit(ch) || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F')) && (aidx < MAX_TOKEN_LENGTH-1))
	        {
	            buf[aidx++] = (byte) ch;
	            ch = (short) (nextByte(licenseKeyString, pos)&0xFF);
	        }
	
	        if (aidx < MAX_TOKEN_LENGTH)
	        {
	            buf[aidx] = 0;
	            System.arraycopy(buf, 0, valueCopy, 0, aidx + 1);
	            success = true;
	            pos.value = (Integer) pos.value - 1;
	        }
	    }
	    else if (ch == (byte)'M' || ch == (byte)'H')
	    {
	        buf[aidx++] = (byte) ch;
	        ch = (short) (nextByte(licenseKeyString, pos)&0xFF);
	
	        while (ch > 0 && isDigit(ch) && (aidx < MAX_TOKEN_LENGTH-1))
	        {
	            buf[aidx++] = (byte) ch;
	            ch = (short) (nextByte(licenseKeyString, pos)&0xFF);
	        }
	
	        if (aidx < MAX_TOKEN_LENGTH)
	        {
	            buf[aidx] = 0;
	            System.arraycopy(buf, 0, valueCopy, 0, aidx + 1);
	            success = true;
	            pos.value = (Integer) pos.value - 1;
	        }
	    }
	    else
	    {
	        // If we didn't have any other kind of character at this point,
	        // it was just a plain integer
	        if (ch > 0 && !isDigit(ch) && (aidx < MAX_TOKEN_LENGTH))
	        {
	            buf[aidx] = 0;
	            System.arraycopy(buf, 0, valueCopy, 0, aidx + 1);
	            success = true;
	            // Stepping pos back lets nextToken read the terminating character as the start of
	            // the next token.
	            pos.value = (Integer) pos.value - 1;
	        }
	    }
	
		token.value = valueCopy;
	
	    return success;
	}

	/**
	 * The text starts with a letter and continues with letters, digits or underscores. It must be
	 * followed by a nonzero character, which is unread. An identifier at the very end of the input
	 * fails.
	 */
	private boolean readIdentifier(byte[] licenseKeyString, Holder pos, Token token, byte firstValue)
	{
	    int aidx = 0;
	    short ch;
	    boolean success = false;
	    byte[] buf = new byte[MAX_TOKEN_LENGTH];

	    token.type = TokenType.IDENL.getValue();

	    buf[aidx] = firstValue;

	    ch = (short) (nextByte(licenseKeyString, pos)&0xFF);
	    if (ch <= 0)
	        return false;

	    // Allow alphabetic characters, digits, and underscores.
	    while (ch > 0 && (isDigit(ch) || isLetter(ch) || ch == '_') && (aidx < MAX_TOKEN_LENGTH-1))
	    {
	        aidx++;
	        buf[aidx] = (byte) ch;
	        ch = (short) (nextByte(licenseKeyString, pos)&0xFF);
	    }

	    if (ch > 0 && aidx < MAX_TOKEN_LENGTH-1 && !isDigit(ch) && !isLetter(ch))
	    {
	        buf[++aidx] = 0;
	        success = true;
	        pos.value = (Integer) pos.value - 1;
	    }

	    token.value = buf;

	    return success;
	}

	/**
	 * Reads up to the closing quote, which is consumed rather than unread. There is no escape
	 * syntax, so a string cannot contain '"'. A zero byte or 254 characters before the quote makes
	 * the read fail.
	 */
	private boolean readQuotedString(byte[] licenseKeyString, Holder pos, Token token)
	{
	    int aidx = 0;
	    short ch;
	    boolean success = false;

	    ch = (short) (nextByte(licenseKeyString, pos));
	    token.type = TokenType.STRINGL.getValue();
    	byte[] buf = new byte[MAX_TOKEN_LENGTH];

	    while (ch != 0 && ch != '"' && aidx < MAX_TOKEN_LENGTH-1)
	    {
	        buf[aidx++] = (byte)ch;
	        ch = (short) (nextByte(licenseKeyString, pos));
	    }
	    if (ch == '"')
	    {
	        buf[aidx++] = 0;
	        success = true;
	    }

	    token.value = buf;   
	    
	    return success;
	}

	/**
	 * Never moves past a zero byte, so reads at the end keep returning 0 and the input must
	 * contain a terminator. The returned value is always in 0..255.
	 */
	private short nextByte(byte[] licenseKeyString, Holder pos)
	{
		short ch;
		
		ch = licenseKeyString[(Integer) pos.value];
		
		if (ch != 0)
		{
			pos.value = (Integer) pos.value + 1;
		}
		
		return (short)(ch&0xFF);
	}
	
	private boolean isDigit(short c)
	{
		return  c >= '0' && c <= '9';
	}
	
	private boolean isLetter(short c)
	{
		return  c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
	}
	
	private boolean containsChar(String str, short c)
	{
	    char[] cArray = str.toCharArray();
	
	    for(int i = 0; i < cArray.length; i++)
	    {
	        if(cArray[i] == (char)c)
	            return true;
	    }
	
	    return false;
	}

	/**
	 * Copies up to and including the first zero byte, bounded by both arrays. When the destination
	 * is shorter than the text, as in setSeedA, the terminator is not stored.
	 */
	private static void copyBytes(byte[] dest, int destOffset, byte[] source, int sourceOffset)
	{
		int count = Math.min(source.length - sourceOffset, dest.length - destOffset);
		int sourceIndex = sourceOffset;
		int destIndex = destOffset;
		
		for (int i = 0; i < count; i++)
		{
			dest[destIndex] = source[sourceIndex];
			
			if (dest[destIndex] == 0)
			{
				break;
			}
			
			sourceIndex++;
			destIndex++;
		}
	}

	/**
	 * Equal only if both terminated lengths match and every byte in the shorter array's remaining
	 * range matches, including any bytes past the terminator. A 3-byte name therefore compares
	 * just its three bytes against a 255-byte token.
	 */
	private static boolean bytesEqualAt(byte[] a, int aOffset, byte[] b, int bOffset)
	{
		int i;
		boolean equals = true;
		int aIndex = aOffset;
		int bIndex = bOffset;
		
		if ( nullTerminatedLength(a, aOffset) != nullTerminatedLength(b, bOffset) )
		{
			return false;
		}
		
		int count = Math.min(a.length - aOffset, b.length - bOffset);
		
		for (i = 0; i < count; i++)
		{
			if (a[aIndex] != b[bIndex])
			{
				break;
			}
			
			aIndex++;
			bIndex++;
		}
		
		if (i != count)
		{
			equals = false;
		}
		
		
		return equals;
	}

	/**
	 * Counts bytes up to the first zero or the end of the array, so the result never exceeds
	 * str.length - offset.
	 */
	static int nullTerminatedLength(byte[] str, int offset)
	{
		int length = str.length;
		int positionIn = offset;
		int totalLength = 0;
		
		while ( (positionIn < length) && (str[positionIn] != 0) )
		{
			positionIn++;
			totalLength++;
		}
		
		return totalLength;
	}
	
	/**
	 * Sum of the unsigned bytes before the terminator.
	 */
	private static int checksum(byte[] buffer)
	{
		int result = 0;
		int len = nullTerminatedLength(buffer, 0);

		for (int i = 0; i < len; i++)
		{
			result += (buffer[i] & 0xFF);
		}

		return result;
	}
	
	/**
	 * Walks the interfaces breadth first, adding sub-interfaces to the queue. Loopback interfaces
	 * are skipped and point-to-point ones are deferred until all others are done. It returns the
	 * first 6-byte hardware address of an interface with an IPv4 broadcast address, as six
	 * two-digit hex bytes joined by '-'. It returns an empty string when nothing qualifies or the
	 * query fails.
	 */
	static String getMacAddress()
	{
		LinkedList<NetworkInterface> pendingInterfaces;
		LinkedList<NetworkInterface> pendingDialupInterfaces;

		try
		{
			pendingInterfaces        = new LinkedList<NetworkInterface>();
			pendingDialupInterfaces  = new LinkedList<NetworkInterface>();
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			if (interfaces == null)
			{
				return EMPTY_STRING;
			}
			
			pendingInterfaces.addAll(Collections.list(interfaces));
			
			while ( !pendingInterfaces.isEmpty() || !pendingDialupInterfaces.isEmpty() )
			{
				NetworkInterface nic = null;
				
				if ( !pendingInterfaces.isEmpty() )
				{
					nic = pendingInterfaces.pop();
					
					interfaces = nic.getSubInterfaces();
					
					if (interfaces != null)
					{
						pendingInterfaces.addAll(Collections.list(interfaces));
					}
					
					if ( nic.isLoopback() )
					{
						continue;
					}
					
					if ( nic.isPointToPoint() )
					{
						pendingDialupInterfaces.add(nic);
						continue;
					}
				}
				else
				{
					nic = pendingDialupInterfaces.pop();
				}
				byte[] mac = nic.getHardwareAddress();

				if ( (mac == null) || (mac.length != 6) )
				{
					continue;
				}
				
				List<InterfaceAddress> addresses = nic.getInterfaceAddresses();

				if ( addresses.isEmpty() )
				{
					continue;
				}
				
				boolean hasBroadcast = false;

				for (InterfaceAddress addr : addresses)
				{
					// Only IPv4 addresses carry a broadcast address, so interfaces with IPv6 only
					// are passed over.
					if ( addr.getBroadcast() != null )
					{
						hasBroadcast = true;
						break;
					}
				}
				
				if ( !hasBroadcast )
				{
					continue;
				}
				
				StringBuilder sb = new StringBuilder();

				for (int i = 0; i < mac.length; i++)
				{
					// Formatter prints a negative byte as its unsigned value, so each byte yields
					// exactly two uppercase hex digits.
					sb.append(String.format(MAC_BYTE_FORMAT, mac[i]));

					if (i != mac.length - 1)
					{
						sb.append(MAC_BYTE_SEPARATOR);
					}
				}

				return sb.toString();
			}
	    }
	    catch (SocketException e)
	    {
			return EMPTY_STRING;
	    }
		
		return EMPTY_STRING;
	}

	/**
	 * Same walk as getMacAddress but without the broadcast test, collecting every distinct 6-byte
	 * address. The cache is assigned before the walk, so later calls return a copy of whatever it
	 * holds without querying again.
	 */
	static final synchronized ArrayList<String> getMacAddresses()
	{
		LinkedList<NetworkInterface> pendingInterfaces;
		LinkedList<NetworkInterface> pendingDialupInterfaces;
	
		if (cachedMacAddresses != null)
		{
			return new ArrayList<String>(cachedMacAddresses);
		}

		cachedMacAddresses = new ArrayList<String>();
		
		try
		{
			pendingInterfaces        = new LinkedList<NetworkInterface>();
			pendingDialupInterfaces  = new LinkedList<NetworkInterface>();
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			if (interfaces == null)
			{
				return new ArrayList<String>(cachedMacAddresses);
			}
			
			pendingInterfaces.addAll(Collections.list(interfaces));
			
			while ( !pendingInterfaces.isEmpty() || !pendingDialupInterfaces.isEmpty() )
			{
				NetworkInterface nic = null;
				
				if ( !pendingInterfaces.isEmpty() )
				{
					nic = pendingInterfaces.pop();
					
					interfaces = nic.getSubInterfaces();
					
					if (interfaces != null)
					{
						pendingInterfaces.addAll(Collections.list(interfaces));
					}
					
					if ( nic.isLoopback() )
					{
						continue;
					}
					
					if ( nic.isPointToPoint() )
					{
						pendingDialupInterfaces.add(nic);
						continue;
					}
				}
				else
				{
					nic = pendingDialupInterfaces.pop();
				}
				byte[] mac = nic.getHardwareAddress();

				if ( (mac == null) || (mac.length != 6) )
				{
					continue;
				}
				
				StringBuilder sb = new StringBuilder();

				for (int i = 0; i < mac.length; i++)
				{
					sb.append(String.format(MAC_BYTE_FORMAT, mac[i]));

					if (i != mac.length - 1)
					{
						sb.append(MAC_BYTE_SEPARATOR);
					}
				}

				
				String macAddress = sb.toString();
				
				if ( !cachedMacAddresses.contains(macAddress) )
				{
					cachedMacAddresses.add(macAddress);
				}
			}
	    }
	    catch (SocketException e)
	    {
	    	// A query failure is reported as NOT_LICENSED only when no address was found;
	    	// otherwise the partial list is returned.
	    	if (cachedMacAddresses.size() == 0)
	    	{
	    		StatusException.throwWithMessage(StatusCode.NOT_LICENSED, "");
	    	}
	    }
		
		return new ArrayList<String>(cachedMacAddresses);
	}
	
	// collectMacSuffixes(...)
	// Takes the text after the first 'M' of each value, upper-cased, and adds
	// it to this verifier's macSuffixes collection.
	// Always returns true.
	private boolean collectMacSuffixes(byte[][] values)
	{
	    String mac;
	
	    for (int i = 0; i < values.length; i++)
	    {
	        // Only the bytes before the terminator are turned into the string, using the platform
	        // default charset.
	        mac = new String(values[i], 0, nullTerminatedLength(values[i], 0));
	        int dashAt = mac.indexOf('M');
	
	        if (dashAt != -1)
	        {
	            this.macSuffixes.add(mac.substring(dashAt + 1).toUpperCase());
	        }
	    }
	
	    return true;
	}
	
	// setSeedA(...)
	// Saves the first of the passed in values to this verifier's seedA.
	// Always returns true.
	private boolean setSeedA(byte[][] values)
	{
	    if (values != null && values[0] != null)
	    {
	        // The array is sized to the text length, so copyBytes fills it exactly and drops the
	        // terminator.
	        this.seedA = new byte[nullTerminatedLength(values[0], 0)];
	        copyBytes(this.seedA, 0, values[0], 0);
	    }
	
	    return true;
	}
	
	// setSeedB(...)
	// Saves the first of the passed in values to this verifier's seedB.
	// Always returns true.
	private boolean setSeedB(byte[][] values)
	{
		if (values != null && values[0] != null)
		{
			this.seedB = new byte[nullTerminatedLength(values[0], 0)];
			copyBytes(this.seedB, 0, values[0], 0);
		}

		return true;
	}
	
	// setSeedC(...)
	// Saves the second of the passed in values to this verifier's seedC.
	// Always returns true.
	private boolean setSeedC(byte[][] values)
	{
	    // With fewer than two values, seedC is left as it was.
	    if (values != null && values.length > 1 && values[1] != null)
	    {
	        this.seedC = new byte[nullTerminatedLength(values[1], 0)];
	        copyBytes(this.seedC, 0, values[1], 0);
	    }
	
	    return true;
	}

	/**
	 * Sum of the UTF-16 code units; for KEY_ALPHABET it is 2540, the same as checksum.
	 */
	private static int hashString(String str)
	{
		int sum = 0;

		int strLen = str.length();

		for (int i = 0; i < strLen; i++)
		{
			sum += str.charAt(i);
		}

		return sum;
	}

	/**
	 * Mirror of deriveTable. in is the four-character key whose last entry is 0, so its hash is
	 * the sum of the three key characters. Each input byte becomes two characters: 0x5C becomes
	 * tripletA[12] followed by tripletB[5]. result needs room for 2*encodedLen characters plus the
	 * terminator.
	 */
	static void encodeChars(char[] encoded, int encodedLen, char[] in, char[] result)
	{
		int arg_xor = hashString( new String(in) ) ^ hashString(KEY_ALPHABET);
		int arg_and = hashString( new String(in) ) & hashString(KEY_ALPHABET);
		int arg_or = hashString( new String(in) ) | hashString(KEY_ALPHABET);  //  args passed to generateSequence
		byte[] chars = new byte[32];

		generateSequence(arg_xor, arg_and, arg_or, 32, chars);

		int alphabetLen = KEY_ALPHABET.length();
		char tripletA[] = new char[16];  //  First nibbles
		char tripletB[] = new char[16];  //  Second nibbles
		char[] tmpAlphabet = new char[alphabetLen + 1];

		tmpAlphabet = KEY_ALPHABET.toCharArray();

		for (int i = 0; i < 16; i++)  // translate from a sequence of unsigned random bytes into a sequence of the characters in the alphabet
		{
			// Pick two characters from tmpAlphabet using the next two random byte values in 'chars'
			int charOfs = (int) ( (chars[i] & 0xFF) % alphabetLen );	//  Pick an alphabet character
			tripletA[i] = tmpAlphabet[charOfs];							//  Put character in tripletA byte array
			tmpAlphabet[charOfs] = tmpAlphabet[--alphabetLen];			//  Replace picked char with last char and decrement alpha length
			charOfs = (int) ( (chars[16 + i] & 0xFF) % alphabetLen );	//  Do the same again
			tripletB[i] = tmpAlphabet[charOfs];
			tmpAlphabet[charOfs] = tmpAlphabet[--alphabetLen];
		}


		int i;

		for (i = 0; i < encodedLen; i++)
		{
			result[(i * 2)]     = tripletA[(encoded[i] & 0x0F)];
			result[(i * 2) + 1] = tripletB[((encoded[i] & 0xFF) >> 4) & 0x0F];
		}

		result[i*2] = 0;  //  Terminate with zero
	}

	/**
	 * Reads x as an unsigned 32-bit value: unsignedMod(-1, 36) is 4294967295 % 36 = 3, whereas -1
	 * % 36 in Java is -1.
	 */
	private static int unsignedMod(int x, int y)
	{
		long lx = x & 0xFFFFFFFFL;
		long ly = y;

		long modResult = lx % ly;

		return (int) modResult;
	}

	/**
	 * Three key characters are derived from the hash of machineCode, and their sum s seeds the XOR
	 * stream. The XORed bytes are written as nibble-pair characters, and the digits of s are
	 * placed at indices 0, i/2 and i-1, with the displaced characters moved to the end. An
	 * n-character code gives 2n+3 characters, which decodeKeyString turns back into the code.
	 */
	static String computeLicenseCode(String machineCode)
	{
		char[] k = new char[4];
		int arg = hashString(machineCode);
		int arg2 = arg * arg;
		int arg3 = arg * arg2;
		int encodedLen = machineCode.length();
		char[] charBuf = new char[3 * encodedLen];
		char[] charBuf2 = new char[3 * encodedLen];
		byte[] byteBuf = new byte[3 * encodedLen];

		k[0] = KEY_ALPHABET.charAt( unsignedMod( (arg * arg2) + arg3, KEY_ALPHABET.length() ) );
		// k[0] is an alphabet character below 0xFF, so the % leaves it unchanged.
		k[1] = KEY_ALPHABET.charAt( unsignedMod( (k[0] % 0xFF) * arg2 + arg3, KEY_ALPHABET.length() ) );
		k[2] = KEY_ALPHABET.charAt( unsignedMod( (arg * arg2) + (k[1] & 0xFF), KEY_ALPHABET.length() ) );

		k[3] = 0;

		int sequenceArg = ( (k[0] & 0xFF) + (k[1] & 0xFF) + (k[2] & 0xFF) );

		arg  = sequenceArg;
		arg2 = sequenceArg * sequenceArg;
		arg3 = sequenceArg * arg2;

		generateSequence(arg, arg2, arg3, encodedLen, byteBuf);

		for (int i = 0; i < encodedLen; i++)
		{
			// Only the low 8 bits of each character survive the XOR and mask.
			charBuf[i] = (char) ( (machineCode.charAt(i) ^ byteBuf[i]) & 0xFF);
		}

		encodeChars(charBuf, encodedLen, k, charBuf2);

		int i = nullTerminatedCharLength(charBuf2);

		// s lies between 144 and 270, so it always has three decimal digits; this one is its
		// hundreds digit.
		int keyDigit = (sequenceArg / 100);
		charBuf2[i] = charBuf2[0];
		charBuf2[0] = KEY_ALPHABET.charAt(keyDigit);

		keyDigit = (sequenceArg - (keyDigit * 100)) / 10;

		charBuf2[i + 1] = charBuf2[i / 2];
		charBuf2[i / 2] = KEY_ALPHABET.charAt(keyDigit);

		// With s = 234, keyDigit is 3 at this point and (234 - 30) % 100 = 4, the units digit.
		keyDigit = (sequenceArg - (keyDigit * 10)) % 100;

		charBuf2[i + 2] = charBuf2[i - 1];
		charBuf2[i - 1] = KEY_ALPHABET.charAt(keyDigit);
	
		charBuf2[i + 3] = 0;
	
	
		// The length i+3 excludes the terminator written at i+3.
		return new String(charBuf2, 0, i + 3);
	}	
	

	
	private static int nullTerminatedCharLength(char[] charBuf)
	{
		int i;
		
		for (i = 0; i < charBuf.length; i++)
		{
			if (charBuf[i] == 0)
			{
				break;
			}
		}
		
		return i;
	}

	/**
	 * Keeps the low byte of each character, which is exact for the ASCII alphabet.
	 */
	private static byte[] toBytes(String str)
	{
		byte[] bytes = new byte[str.length()];

		for (int i = 0; i < str.length(); i++)
		{
			bytes[i] = (byte) str.charAt(i);
		}

		return bytes;
	}
	
	/**
	 * Produces the text name,M<mac1>,M<mac2>... using at most ten addresses, or name,M when none
	 * were found, and returns its encoded form. getMacAddresses may raise a NOT_LICENSED status.
	 */
	static String buildMachineCode(String name)
	{
	    int maxMacs = 10;
	    int i = 0;
	
	    ArrayList<String> macAddresses;
	    String codeStr = name;
	    macAddresses = getMacAddresses();
	
	    for(String ma : macAddresses)
	    {
	        codeStr += MAC_PREFIX + ma;
	
	        if (++i == maxMacs)
	            break;
	    }
	
	    if(macAddresses.size() == 0)
	        codeStr += MAC_PREFIX;
	
	    return computeLicenseCode(codeStr);
	}	
	
}
