-- Sample sins.db for the data server stand-in: English words with Spanish translations.
CREATE TABLE Language (Id INTEGER PRIMARY KEY, value TEXT);
CREATE TABLE PartOfSpeech (id INTEGER PRIMARY KEY, abbrev TEXT);
CREATE TABLE Entry (Id INTEGER PRIMARY KEY, langId INTEGER, pageNum INTEGER, partOfSpeechId INTEGER,
  text TEXT, recNum TEXT, translation TEXT,
  ex1 TEXT, ex1RecNum TEXT, ex1Translation TEXT, ex2 TEXT, ex2RecNum TEXT, ex2Translation TEXT);

INSERT INTO Language VALUES (1, 'EN');
INSERT INTO PartOfSpeech VALUES (1, 'n'), (2, 'v'), (3, ' ');
INSERT INTO Entry VALUES
  (1, 1, 12, 1, 'cat', '101', 'gato',
   'The [cat] sleeps.', '201', 'El [gato] duerme.', 'A black [cat].', '202', 'Un [gato] negro.'),
  (2, 1, 12, 2, 'run', '102', 'correr',
   'I [run] every day.', '203', '[Corro] cada día.', 'They [run] fast.', '204', '[Corren] rápido.'),
  (3, 1, 12, 3, 'good morning', '103', 'buenos días',
   '[Good morning], sir.', '205', '[Buenos días], señor.', 'She said [good morning].', '206', 'Dijo [buenos días].'),
  (4, 1, 13, 1, 'house', '104', 'casa',
   'A big [house].', '207', 'Una [casa] grande.', 'My [house] is old.', '208', 'Mi [casa] es vieja.');
